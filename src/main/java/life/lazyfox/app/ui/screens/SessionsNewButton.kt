package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

/**
 * The action header's "start a session" button. Starts a session on the
 * selected host, or on the first host when none is selected.
 */
@Composable
fun RowScope.SessionsNewButton(nav: Nav, selected: State<String?>, hosts: State<List<Host>>) {
  // The host is read from the states inside the click, not at composition, so the latest selection
  // is used. With no selection and an empty host list, startSession receives null.
  CircleIcon(
    icon = Icons.Rounded.Add,
    onClick = {
      val hostId = selected.value ?: hosts.value.firstOrNull()?.id
      nav.startSession(hostId)
    },
    containerColor = fox.surface,
    contentDescription = "New session",
  )
}
