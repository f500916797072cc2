package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.files.fileIcon
import life.lazyfox.app.ui.theme.fox

/**
 * Leading visual of a file row: a check toggle while selecting, otherwise the entry's icon disc.
 * Stable slot: captures only [picked], the immutable [e] and the [selecting] state.
 */
internal class FileRowIcon(
    private val picked: Boolean,
    private val e: FsEntry,
    private val selecting: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    /**
     * picked and e are plain values, so a change in either takes a new instance; only flipping
     * selecting recomposes this one in place.
     */
    @Composable
    override fun invoke() {
            // Outside selection mode picked is ignored entirely.
            if (selecting.value) {
                // Selection mode: the leading icon becomes a check toggle.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (picked) fox.accent else fox.surfaceHigh),
                    contentAlignment = Alignment.Center,
                ) {
                    // An unpicked entry keeps its file icon in the dimmed tertiary tint with no
                    // description; only the check is announced, as "Selected".
                    Icon(
                        imageVector = if (picked) Icons.Rounded.Check else fileIcon(e.name, e.dir),
                        contentDescription = if (picked) "Selected" else null,
                        modifier = Modifier.size(22.dp),
                        tint = if (picked) Color.White else fox.textTertiary,
                    )
                }
            } else {
                // Directories get the accent tint on a 16% accent background; files get the
                // secondary tint on surfaceHigh.
                IconDisc(
                    imageVector = fileIcon(e.name, e.dir),
                    tint = if (e.dir) fox.accent else fox.textSecondary,
                    background = if (e.dir) fox.accent.copy(alpha = 0.16f) else fox.surfaceHigh,
                )
            }
    }
}
