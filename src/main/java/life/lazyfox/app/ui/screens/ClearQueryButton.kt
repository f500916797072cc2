package life.lazyfox.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

/**
 * Clearing sets an empty string, not null, because the state holds a non-null String.
 */
@Composable
private fun ClearQueryButton(query: MutableState<String>) {
    CircleIcon(
        Icons.Rounded.Close,
        onClick = { query.value = "" },
        size = 26.dp,
        background = fox.surfaceHigh,
        description = "Clear",
    )
}
