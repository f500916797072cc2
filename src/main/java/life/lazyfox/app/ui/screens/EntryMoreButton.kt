package life.lazyfox.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.Haptics
import life.lazyfox.app.ui.theme.Fox

@Composable
private fun EntryMoreButton(
    entry: FsEntry,
    entrySheet: MutableState<FsEntry?>,
    haptics: Haptics,
    selecting: Boolean,
) {
    // Hidden in selection mode, so per-entry actions cannot start while entries are being picked.
    if (!selecting) {
        CircleIcon(
            imageVector = Icons.Rounded.MoreVert,
            onClick = { haptics.tap(); entrySheet.value = entry },
            size = 36.dp,
            background = Color.Transparent,
            tint = Fox.textSecondary,
            contentDescription = "Actions for ${entry.name}",
        )
    }
}
