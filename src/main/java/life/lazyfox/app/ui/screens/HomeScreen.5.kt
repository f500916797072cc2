package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

// Row for a pending permission request: icon, title and details, and approve and deny pills.
// The pills are disabled while a decision is being sent.
@Composable
fun PermRow(p: PendingPerm, session: Session?, onOpen: () -> Unit) {
    val h = rememberHaptics(); val s = p.item.id
    // Keyed by the request id, so the flag resets if this row is recomposed for a different
    // request.
    var sending by remember(s) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().bounceClick(scale = 0.99f, onClick = onOpen).padding(16.dp, 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconDisc(Icons.Rounded.Shield, tint = fox.amber, bg = fox.amber.copy(alpha = 0.16f))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // Falls back to the tool name, then a fixed label, so the title is never blank.
                Text(p.item.title.ifBlank { p.item.tool.ifBlank { "Permission request" } }, color = fox.text, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, style = FoxType.mono.copy(fontSize = 14.sp, fontWeight = FontWeight(500)))
                Spacer(Modifier.height(2.dp))
                // Blank parts are dropped so no stray separator shows. For example, tool "Bash"
                // with no session gives "Bash", not "Bash · ".
                Text(listOf(p.item.tool, session?.displayTitle ?: "").filter { it.isNotBlank() }.joinToString(" · "), color = fox.textSecondary, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = FoxType.label)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.padding(start = 58.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both pills share one sending flag, so only one decision is in flight at a time. The
            // flag is set before Repo.act runs, and the finally block clears it whether answerPerm
            // returns or throws, so a failed send leaves the pills usable again.
            SmallPill("Approve", { h.confirm(); sending = true; Repo.act { try { Repo.answerPerm(p, true) } finally { sending = false } } }, Modifier.weight(1f), filled = true, enabled = !sending)
            SmallPill("Deny", { h.reject(); sending = true; Repo.act { try { Repo.answerPerm(p, false) } finally { sending = false } } }, Modifier.weight(1f), enabled = !sending)
        }
    }
}
