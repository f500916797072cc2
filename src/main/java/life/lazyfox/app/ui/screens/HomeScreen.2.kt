package life.lazyfox.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.Tab
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.QuickAction
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.components.FoxMark
import life.lazyfox.app.ui.components.hostSubtitle
import life.lazyfox.app.ui.components.osName
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

// The screen's hero section: the status header with its live counts,
// the host line, the status pill and the quick-action row.
@Composable
private fun Hero(host: Host, info: HostInfo?, sessions: List<Session>, waiting: Int, onSwitch: () -> Unit) {
    val nav = LocalNav.current
    val h = rememberHaptics()
    val live = sessions.count { it.live }
    // Both "busy" and "starting" count as working. This count drives the pulsing dot and the
    // "working now" pill.
    val busy = sessions.count { it.status == "busy" || it.status == "starting" }
    // Offline is checked first, so an offline host stays grey even with waiting > 0. Otherwise,
    // anything waiting switches the glow from the default colours to the warm pair.
    val tint = if (!host.online) Color(0xFF4A4F5C)
        else if (waiting > 0) Color(0xFFFF8A1F) else Color(0xFF2A5BFF)
    val tintSoft = if (!host.online) Color(0xFF2E3138)
        else if (waiting > 0) Color(0xFFD1347A) else Color(0xFF9B4DFF)
    // Both glow colours fade over 700 ms, so a status change blends smoothly instead of jumping.
    val c1 by animateColorAsState(tint, tween(700), label = "l"); val c2 by animateColorAsState(tintSoft, tween(700), label = "r")
    Box(Modifier.fillMaxWidth()) {
        // The glow box takes its size from the content column and is drawn behind it.
        Box(Modifier.matchParentSize().heroGlow(fox, c1, c2))
        Column(Modifier.fillMaxWidth().statusBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
            // top bar: fox mark + host pill + refresh
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                FoxMark(size = 40.dp)
                Spacer(Modifier.weight(1f))
                // One tappable device pill: the status dot + live name with a
                // chevron, opening the host switcher.
                Row(Modifier
                    .height(40.dp)
                    .clip(CircleShape).background(Color(if (fox.isDark) 0x29FFFFFF else 0x14000000))
                    .bounceClick { h.tap(); onSwitch() }
                    .padding(start = 14.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(if (host.online) fox.green else fox.grey, pulsing = host.online && busy > 0)
                    Spacer(Modifier.width(8.dp))
                    // A blank name falls back to "Device". Weight with fill = false lets a long
                    // name shrink to an ellipsis while keeping the chevron visible.
                    Text(host.name.ifBlank { "Device" }, color = fox.text, style = FoxType.labelBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false))
                    Icon(Icons.Rounded.ExpandMore, null, Modifier.size(20.dp), tint = fox.text)
                }
                Spacer(Modifier.weight(1f))
                CircleIcon(Icons.Rounded.Refresh, onClick = { h.tap(); Repo.refreshHost(host.id) },
                    background = Color(if (fox.isDark) 0x29FFFFFF else 0x14000000), contentDescription = "Refresh")
            }

            Spacer(Modifier.height(30.dp))
            // The OS from the fetched info is preferred over the one stored on the host. A null or
            // blank user is dropped, so no stray " · " is shown.
            Text(
                listOfNotNull(
                    osName(info?.os ?: host.os),
                    info?.user?.takeIf { it.isNotBlank() },
                ).joinToString(" · "),
                color = fox.text.copy(alpha = 0.7f), style = FoxType.label,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (!host.online) buildAnnotatedString { append("Offline") }
                else if (live == 0) buildAnnotatedString { append("Ready") }
                else buildAnnotatedString {
                    // Only the suffix is restyled at 26 sp bold, and the number keeps the hero
                    // style. A count of 1 gets the singular "session".
                    append("$live"); withStyle(SpanStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold)) {
                        append(if (live == 1) " session live" else " sessions live")
                    }
                },
                color = fox.text, style = FoxType.hero,
            )
            Spacer(Modifier.height(12.dp))
            // Order matters here. Offline wins, then waiting, then busy, then live. With waiting =
            // 2 and busy = 3, the pill reads "2 waiting for you".
            val (pill, pillColor) = when {
                !host.online -> hostSubtitle(host) to fox.text
                waiting > 0 -> "$waiting waiting for you" to fox.amber
                busy > 0 -> "$busy working now" to fox.text
                live > 0 -> "All idle" to fox.text
                else -> "No live sessions" to fox.text
            }
            // This translucent white or black fill depends on the theme and matches the host pill
            // and the refresh button.
            Row(Modifier.height(34.dp).clip(CircleShape).background(Color(if (fox.isDark) 0x29FFFFFF else 0x14000000)).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The amber dot also checks online, because offline takes the first branch and
                // shows the host subtitle even when waiting > 0.
                if (waiting > 0 && host.online) { StatusDot(fox.amber, size = 7.dp, pulsing = true); Spacer(Modifier.width(8.dp)) }
                Text(pill, color = pillColor, style = FoxType.labelBold)
            }
            Spacer(Modifier.height(30.dp))
            // quick actions
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Only New session and Terminal are passed host.online. Files and Pair are built
                // without it.
                QuickAction(Icons.Rounded.Add, "New session", { nav.startSession(host.id) }, Modifier.weight(1f), host.online)
                QuickAction(Icons.Rounded.Folder, "Files", { nav.setTab(Tab.Files) }, Modifier.weight(1f))
                QuickAction(Icons.Rounded.Terminal, "Terminal", { nav.startSession(host.id, terminal = true) }, Modifier.weight(1f), host.online)
                QuickAction(Icons.Rounded.Link, "Pair", { nav.openPair() }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * A null count, trailing slot or footnote leaves that part out. The dark flag only changes the
 * count's alpha, 0.55 in dark and 0.45 otherwise.
 */
@Composable
private fun SectionHeader(title: String, count: Int?, trailing: @Composable (() -> Unit)?, footnote: String?, dark: Boolean) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = fox.text, style = FoxType.section)
            count?.let { Spacer(Modifier.width(10.dp)); Text("$it", color = fox.text.copy(alpha = if (dark) 0.55f else 0.45f), style = FoxType.sectionCount) }
            // The weighted spacer pushes the trailing content to the right edge.
            Spacer(Modifier.weight(1f)); trailing?.invoke()
        }
        footnote?.let { Text(it, color = fox.text.copy(alpha = 0.5f), style = FoxType.caption, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp)) }
    }
}
