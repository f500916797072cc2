package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.components.SessionAvatar
import life.lazyfox.app.ui.components.sessionSubtitle
import life.lazyfox.app.ui.components.statusColor
import life.lazyfox.app.ui.components.statusLabel
import life.lazyfox.app.ui.components.timeAgo
import life.lazyfox.app.ui.localTick
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

// Draws a single session as a list row with its avatar, status dot, status label and last-update time.
@Composable
fun SessionRow(s: Session, info: HostInfo?, hostName: String? = null, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // One colour feeds both the status dot and the status label, so the two always match.
    val dot = statusColor(s.status, fox)
    // read the tick so this row recomposes whenever it changes
    localTick.current
    // Null parts are dropped before joining, so a row without a host name gets no leading " · ".
    val subtitle = listOfNotNull(hostName, sessionSubtitle(s, info)).joinToString(" · ")
    ListRow(
        title = s.displayTitle,
        subtitle = subtitle,
        leading = {
            Box(contentAlignment = Alignment.TopStart) {
                SessionAvatar(s, info)
                // A 14dp circle in the surface colour sits under the 9dp dot, leaving a 2.5dp ring
                // on each side ((14 - 9) / 2) that sets the dot apart from the avatar.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(fox.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only "busy" and "starting" mark the dot active; every other status draws it
                    // plain.
                    StatusDot(dot, active = s.status == "busy" || s.status == "starting", size = 9.dp)
                }
            }
        },
        trailing = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // An exited session's label uses the secondary text colour instead of the dot
                // colour.
                Text(
                    statusLabel(s.status),
                    style = FoxType.labelBold,
                    color = if (s.status == "exited") fox.textSecondary else dot,
                )
                Spacer(Modifier.height(2.dp))
                Text(timeAgo(s.updatedAt), style = FoxType.caption, color = fox.textTertiary)
            }
        },
        leadingDesktopOrigin = if (s.fromDesktop) {
            { Text("desktop", style = FoxType.caption, color = fox.textTertiary) }
        } else {
            null
        },
        onLongClick = onLongClick,
        onClick = onClick,
    )
}
