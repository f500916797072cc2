package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxCard

/**
 * Lazy content slot for an empty folder — a [FoxCard] wrapping an [EmptyState] with a "New"
 * call-to-action. Stable slot: captures only the [newSheet] state.
 */
internal class EmptyFolderItem(private val newSheet: MutableState<Boolean>) : @Composable ((LazyItemScope) -> Unit) {
    /**
     * Reading newSheet only inside the click action means showing this card never subscribes to
     * the sheet state; a tap only ever writes true.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        FoxCard(
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            // Unkeyed remember keeps one action lambda across recompositions, so EmptyState
            // receives the same onAction instance each time.
            EmptyState(
                icon = Icons.Rounded.FolderOpen,
                title = "Empty folder",
                body = "Create a file or a folder, upload something, or start a session here.",
                actionLabel = "New",
                onAction = remember { { newSheet.value = true } },
            )
        }
    }
}
