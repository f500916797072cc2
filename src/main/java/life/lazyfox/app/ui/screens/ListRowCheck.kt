package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.theme.fox

/**
 * Shows the accent checkmark on the row whose [SortBy] is the active sort order.
 */
@Composable
internal fun RowScope.listRowCheck(
    sort: SortBy,
    sortState: MutableState<SortBy>,
) {
    // Reading sortState.value here recomposes this row when the sort changes. Only the matching
    // row shows the check, and other rows add nothing.
    if (sort == sortState.value) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = "Selected",
            modifier = Modifier.size(22.dp),
            tint = fox.accent,
        )
    }
}
