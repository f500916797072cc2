package life.lazyfox.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

/**
 * The search field's close button. Clears the free-text query.
 */
@Composable
fun SessionsCloseButton(query: MutableState<String>) {
  // Only the shared query state is written; this button holds no state of its own, so the query's
  // owner sees the change.
  CircleIcon(
    icon = Icons.Rounded.Close,
    onClick = { query.value = "" },
    iconSize = 26.dp,
    containerColor = fox.surfaceHigh,
  )
}
