package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.Tab
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.Hairline
import life.lazyfox.app.ui.components.SectionTitle
import life.lazyfox.app.ui.components.SkeletonRow

@Composable
internal fun LazyItemScope.SessionsItem(
    sessions: List<Session>,
    nav: Nav,
    host: Host,
    loaded: State<Set<String>>,
    info: HostInfo?,
) {
    FoxCard(Modifier.padding(horizontal = 16.dp)) {
        val onSeeAll = remember(nav) { { nav.setTab(Tab.Sessions) } }
        // "See all" appears only when the list below must be cut to five.
        SectionTitle("Sessions", action = if (sessions.size > 5) "See all" else null, onAction = onSeeAll)
        // Placeholder rows until this host's sessions have been loaded once.
        if (sessions.isEmpty() && host.id !in loaded.value) {
            repeat(3) { SkeletonRow() }
        } else if (sessions.isEmpty()) {
            val onStart = remember(nav, host) { { nav.startSession(host.id) } }
            EmptyState(
                Icons.Rounded.Forum,
                "No sessions yet",
                if (host.online) "Start one and it will keep running on ${host.name} even when your phone sleeps."
                else "${host.name} is offline right now.",
                actionLabel = if (host.online) "New session" else null,
                onAction = onStart,
            )
        } else {
            // Live sessions come first, then the most recently updated. A live session updated
            // yesterday ranks above an idle one updated a minute ago. Only the top five show.
            sessions
                .sortedWith(compareByDescending<Session> { it.live }.thenByDescending { it.updatedAt })
                .take(5).forEachIndexed { idx, s ->
                    if (idx > 0) Hairline()
                    // Non-chat sessions open as a shell. Keyed on s so each row's callback follows
                    // its own session.
                    val onOpen = remember(nav, host, s) {
                        { nav.openSession(host.id, s.id, shell = !s.chat) }
                    }
                    SessionRow(s, info, onOpen = onOpen)
                }
        }
        Spacer(Modifier.height(6.dp))
    }
}
