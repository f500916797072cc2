package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.SectionTitle
import life.lazyfox.app.ui.theme.fox

@Composable
internal fun LazyItemScope.PermsItem(
    perms: List<PendingPerm>,
    nav: Nav,
) {
    // animateItem needs the LazyItemScope receiver, so this card animates its position within the
    // parent list.
    FoxCard(Modifier.padding(horizontal = 16.dp).animateItem()) {
        SectionTitle("Needs you")
        // A divider goes between rows only, never above the first.
        perms.forEachIndexed { idx, p ->
            if (idx > 0) Box(Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(0.5.dp).background(fox.divider))
            val session = Repo.session(p.hostId, p.sessionId)
            // Items of kind "perm" get a PermRow, and every other kind falls through to NeedsRow.
            // Both open the same session.
            if (p.item.kind == "perm") {
                val onOpen = remember(nav, p) { { nav.openSession(p.hostId, p.sessionId) } }
                PermRow(p, session, onOpen)
            } else {
                val onOpen = remember(nav, p) { { nav.openSession(p.hostId, p.sessionId) } }
                NeedsRow(p, session, onOpen)
            }
        }
        Spacer(Modifier.height(6.dp))
    }
    Spacer(Modifier.height(12.dp))
}
