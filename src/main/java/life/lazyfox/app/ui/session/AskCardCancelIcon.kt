/*
 * Writes a copied Pick back into the snapshot list, so composables that read picks recompose.
 */
package life.lazyfox.app.ui.session

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

/** Cancel button: clears the flag of the pick at index i. */
@Composable
internal fun AskCardCancelIcon(picks: SnapshotStateList<Pick>, i: Int, pick: Pick) {
    // The click handler is keyed on all three inputs, so it is rebuilt when pick changes and never
    // writes back a stale copy; i must be a valid index into picks.
    CircleIcon(Icons.Rounded.Close, remember(picks, i, pick) { { picks[i] = pick.copy(other = false) } },
        size = 28.dp, background = fox.surfaceHigh, contentDescription = "Cancel")
}
