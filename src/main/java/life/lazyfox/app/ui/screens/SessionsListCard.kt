package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.components.FoxCard

@Composable
/**
 * Horizontally padded [FoxCard] holding the [SessionsListContent]
 * placeholder.
 */
internal fun SessionsListCard(
    flat: List<HostSession>,
    hosts: State<List<Host>>,
    loaded: State<Set<String>>,
) {
    // The 16.dp horizontal inset matches the header's search field and pill row, so the card lines
    // up with them.
    FoxCard(Modifier.padding(horizontal = 16.dp)) {
        SessionsListContent(
            flat = flat,
            hosts = hosts,
            loaded = loaded,
        )
    }
}
