/*
 * Builds the home screen for one host, chosen from the repository's selected id or else the first
 * host. HomeScreen collects the repository's host, info, session and permission flows, narrows
 * each to that host, and passes the slices to section composables stacked in a pull-to-refresh
 * LazyColumn: hero, pending items, sessions and providers. Taps go through the shared Nav from
 * LocalNav, and repository work goes through direct Repo calls, some wrapped in Repo.act. The
 * device switcher sheet is driven by a flag local to HomeScreen, which the hero's device pill sets
 * and the sheet's dismiss clears.
 */
package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.NavBarSpace
import life.lazyfox.app.ui.theme.fox
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Session
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.SectionTitle
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.runtime.State
import life.lazyfox.app.ui.Tab
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.Hairline
import life.lazyfox.app.ui.components.SkeletonRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.Alignment
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.QuickAction
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.components.FoxMark
import life.lazyfox.app.ui.components.hostSubtitle
import life.lazyfox.app.ui.components.osName
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.SessionAvatar
import life.lazyfox.app.ui.components.sessionSubtitle
import life.lazyfox.app.ui.components.statusColor
import life.lazyfox.app.ui.components.statusLabel
import life.lazyfox.app.ui.components.timeAgo
import life.lazyfox.app.ui.LocalTick
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Shield
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.SmallPill
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.QuestionAnswer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.graphics.Brush
import life.lazyfox.app.data.Provider
import life.lazyfox.app.ui.components.Tag
import life.lazyfox.app.ui.components.formatContext
import life.lazyfox.app.ui.components.providerColors
import androidx.compose.material.icons.rounded.Check
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.SheetAction
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import life.lazyfox.app.ui.theme.FoxColors
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset

/**
 * Each of the six flows is collected with lifecycle awareness, so the screen recomposes when any
 * of them emits; all narrowing to the chosen host is redone on every composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen() {
    // nav is handed down to the needs, sessions and providers sections; Hero reads LocalNav on its
    // own.
    val nav = LocalNav.current
    // The refresh coroutine runs in this composition's scope, so leaving the composition cancels
    // it.
    val scope = rememberCoroutineScope()
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    val selectedId by Repo.selectedHostId.collectAsStateWithLifecycle()
    val hostInfo by Repo.hostInfo.collectAsStateWithLifecycle()
    // sessions is a map keyed by host id, perms is one flat list filtered below by hostId, and
    // sessionsLoaded holds the ids of hosts whose sessions have arrived at least once.
    val allSessions by Repo.sessions.collectAsStateWithLifecycle()
    val loaded by Repo.sessionsLoaded.collectAsStateWithLifecycle()
    val allPerms by Repo.perms.collectAsStateWithLifecycle()

    // Falls back to the first host; with no hosts at all nothing is shown.
    val host = hosts.firstOrNull { it.id == selectedId } ?: hosts.firstOrNull() ?: return
    // info can be null. Hero then falls back to host.os, and the providers strip shows placeholder
    // tiles while an online host has none.
    val info = hostInfo[host.id]
    // A host missing from the map gets an empty list, which SessionsSection treats as loading or
    // as empty depending on whether the host id is in loaded.
    val sessions = allSessions[host.id] ?: emptyList()
    val perms = allPerms.filter { it.hostId == host.id }

    // Both flags live in remember rather than in Repo, so they start false again whenever
    // HomeScreen re-enters composition.
    var showSwitcher by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Bottom padding so the last row clears the system navigation bar and the app's nav bar.
    val bottomClearance = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + NavBarSpace

    // The indicator follows isRefreshing alone, so it shows for exactly as long as the launched
    // coroutine keeps the flag set.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            scope.launch {
                // The flag is set inside the coroutine, so the indicator stays visible until all
                // three refreshes have finished.
                isRefreshing = true
                // One runCatching wraps all three calls. They run in order; an exception from one
                // skips the ones after it and is discarded, and isRefreshing is still reset
                // afterwards.
                runCatching {
                    Repo.refreshHealth(host)
                    Repo.refreshSessions(host)
                    Repo.refreshPerms(host)
                }
                isRefreshing = false
            }
        },
        modifier = Modifier.fillMaxSize().background(fox.bg),
    ) {
        // Every section is a single keyed item, so the sections scroll together as one list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = bottomClearance),
        ) {
            // Stable string keys keep each section's identity. When the needs item appears or
            // disappears, the items around it keep their state and animateItem can animate the
            // change.
            item(key = "hero") {
                HeroSection(host, info, sessions, perms, onSwitch = { showSwitcher = true })
            }
            // The needs item exists only while this host has pending items; with none, the hero
            // sits directly above the sessions card.
            if (perms.isNotEmpty()) {
                item(key = "needs") { NeedsSection(perms, nav) }
            }
            item(key = "sessions") {
                SessionsSection(
                    sessions = sessions,
                    nav = nav,
                    host = host,
                    loaded = loaded,
                    info = info,
                )
            }
            item(key = "providers") {
                ProvidersSection(info, host, nav)
            }
        }
    }

    // selectedId is the resolved host's id, not Repo's raw selectedHostId. If that id matched no
    // host and the first host was used, the sheet still checks the host actually on screen.
    if (showSwitcher) {
        DeviceSwitcherSheet(
            hosts = hosts,
            selectedId = host.id,
            onDismiss = { showSwitcher = false },
        )
    }
}

/** The hero card; its switch action opens the device switcher. */
@Composable
internal fun LazyItemScope.HeroSection(
    host: Host,
    info: HostInfo?,
    sessions: List<Session>,
    perms: List<PendingPerm>,
    onSwitch: () -> Unit,
) {
    // Hero receives only the count of pending items, as its waiting number. Two pending items, for
    // example, make the pill read "2 waiting for you".
    Hero(host, info, sessions, perms.size, onSwitch = onSwitch)
}

/**
 * Builds one card listing every pending item for this host. Items whose kind is "perm" get PermRow
 * with approve and deny pills; every other kind gets NeedsRow, which opens the session.
 */
@Composable
internal fun LazyItemScope.NeedsSection(
    perms: List<PendingPerm>,
    nav: Nav,
) {
    // animateItem on the card lets the LazyColumn animate this item in and out as pending items
    // come and go.
    FoxCard(Modifier.padding(horizontal = 16.dp).animateItem()) {
        SectionTitle("Needs you")
        // A divider goes before every row except the first, so n items get n − 1 dividers.
        perms.forEachIndexed { idx, p ->
            if (idx > 0) Box(Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(0.5.dp).background(fox.divider))
            // The owning session supplies the row subtitle; both row composables take a nullable
            // session and leave its title out when none is given.
            val session = Repo.session(p.hostId, p.sessionId)
            if (p.item.kind == "perm") {
                // Keyed on nav and p, the row receives the same callback instance for as long as
                // both stay equal.
                val onOpen = remember(nav, p) { { nav.openSession(p.hostId, p.sessionId) } }
                PermRow(p, session, onOpen)
            } else {
                // This builds the same open callback as the perm branch; only the row composable
                // differs.
                val onOpen = remember(nav, p) { { nav.openSession(p.hostId, p.sessionId) } }
                NeedsRow(p, session, onOpen)
            }
        }
        Spacer(Modifier.height(6.dp))
    }
    // This spacer sits outside the card and separates it from the sessions card below.
    Spacer(Modifier.height(12.dp))
}

/**
 * Shows loading placeholders, an empty state, or the first five sessions, depending on whether
 * sessions have loaded and whether any exist.
 */
@Composable
internal fun LazyItemScope.SessionsSection(
    sessions: List<Session>,
    nav: Nav,
    host: Host,
    loaded: Set<String>,
    info: HostInfo?,
) {
    FoxCard(Modifier.padding(horizontal = 16.dp)) {
        // See all switches the nav tab to Sessions rather than opening a separate screen.
        val onSeeAll = remember(nav) { { nav.tab = Tab.Sessions } }
        // The action label appears only with more than five sessions, matching the five-row cap
        // below; with exactly five, no label is passed.
        SectionTitle("Sessions", action = if (sessions.size > 5) "See all" else null, onAction = onSeeAll)
        // Placeholder rows until this host's sessions have been loaded once.
        if (sessions.isEmpty() && host.id !in loaded) {
            // Three skeleton rows fill in while sessions is empty and the host id is not yet in
            // loaded.
            repeat(3) { SkeletonRow() }
        } else if (sessions.isEmpty()) {
            // onStart is passed even when the host is offline; in that case the action label is
            // null.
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
            // Sessions are sorted live first, then by updatedAt, newest first. A live session
            // updated an hour ago therefore ranks above an idle one updated a minute ago; only the
            // first five are drawn.
            sessions
                .sortedWith(compareByDescending<Session> { it.live }.thenByDescending { it.updatedAt })
                .take(5).forEachIndexed { idx, s ->
                    if (idx > 0) Hairline()
                    // terminal is !s.chat, so a session that is not a chat opens with terminal
                    // set.
                    val onOpen = remember(nav, host, s) {
                        { nav.openSession(host.id, s.id, terminal = !s.chat) }
                    }
                    // No hostName is passed here, so the row subtitle comes from sessionSubtitle
                    // alone.
                    SessionRow(s, info, onClick = onOpen)
                }
        }
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Draws the Providers header, then one of three bodies: skeleton tiles, an explanation card, or
 * the provider cards.
 */
@Composable private fun LazyItemScope.ProvidersSection(
    info: HostInfo?, host: Host, nav: Nav,
) {
    // section header + rescan link
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rescan runs inside Repo.act; the callback is rebuilt only when the host changes.
        val onRescan = remember(host) { { Repo.act { Repo.rescan(host) } } }
        // With the host offline, null is passed as the action label, so there is no Rescan label;
        // onRescan is still passed.
        SectionTitle("Providers", Modifier.weight(1f),
            if (host.online) "Rescan" else null, onRescan)
    }

    // providers is empty whenever info is null, which the later branches rely on.
    val providers = info?.providers.orEmpty()
    // The branches are checked in order. An online host with no info yet gets skeletons. An empty
    // list comes next, which also covers an offline host with no info and gets the explanation
    // card. Only a non-empty list draws cards.
    when {
        // host is online but its info has not arrived yet: show placeholder tiles
        info == null && host.online -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Two skeleton tiles stand in for the unknown number of providers.
            items(2) { SkeletonTile() }
        }
        // The card's content lambda comes from noProvidersContent, which picks the offline or the
        // none-found message.
        providers.isEmpty() -> FoxCard(
            Modifier.padding(horizontal = 16.dp),
            content = noProvidersContent(info, host),
        )
        else -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Provider ids serve as item keys, so they must be unique within the list, because
            // LazyRow rejects duplicate keys.
            items(providers.size, key = { providers[it].id }) { idx ->
                ProviderItem(providers, idx, info, host, nav)
            }
        }
    }

    // Bottom gap after the providers strip, before the list's bottom content padding.
    Spacer(Modifier.height(8.dp))
}

/** Refreshes [host] now, with `refreshing` set while the refresh runs. */
internal suspend fun refreshHost(host: Host, refreshing: MutableState<Boolean>) {
    // The flag is set before the suspending call and cleared after it returns, so it stays true
    // for as long as refreshHostNow suspends.
    refreshing.value = true
    Repo.refreshHostNow(host.id)
    refreshing.value = false
}

// The screen's hero section: the status header with its live counts,
// the host line, the status pill and the quick-action row.
@Composable
private fun Hero(host: Host, info: HostInfo?, sessions: List<Session>, waiting: Int, onSwitch: () -> Unit) {
    // Hero reads nav itself rather than taking it from HomeScreen.
    val nav = LocalNav.current
    // Haptics give tap feedback on the device pill and on the refresh button.
    val h = rememberHaptics()
    // live counts sessions flagged live. busy counts those whose status is "busy" or "starting"
    // and drives the pulsing dot and the "working now" pill.
    val live = sessions.count { it.live }
    val busy = sessions.count { it.status == "busy" || it.status == "starting" }
    // Three cases pick the glow colours: offline first, then any waiting item, then the default.
    // Offline wins even when items are waiting.
    val tint = if (!host.online) Color(0xFF4A4F5C)
        else if (waiting > 0) Color(0xFFFF8A1F) else Color(0xFF2A5BFF)
    val tintSoft = if (!host.online) Color(0xFF2E3138)
        else if (waiting > 0) Color(0xFFD1347A) else Color(0xFF9B4DFF)
    // Both colours animate over 700 ms when the case changes, so going offline or receiving a
    // waiting item fades the backdrop instead of switching it at once.
    val c1 by animateColorAsState(tint, tween(700), label = "l"); val c2 by animateColorAsState(tintSoft, tween(700), label = "r")
    Box(Modifier.fillMaxWidth()) {
        // matchParentSize sizes the backdrop to the column without taking part in measuring it, so
        // the glow covers exactly the hero area.
        Box(Modifier.matchParentSize().heroGlow(fox, c1, c2))
        // Only the content gets status bar padding, so the glow also draws behind the status bar.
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
                    // The dot pulses only when the host is online and at least one session is busy
                    // or starting.
                    StatusDot(if (host.online) fox.green else fox.grey, pulsing = host.online && busy > 0)
                    Spacer(Modifier.width(8.dp))
                    // A blank name shows as "Device". weight with fill = false lets a long name
                    // shrink and ellipsize while the chevron stays visible.
                    Text(host.name.ifBlank { "Device" }, color = fox.text, style = FoxType.labelBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false))
                    Icon(Icons.Rounded.ExpandMore, null, Modifier.size(20.dp), tint = fox.text)
                }
                Spacer(Modifier.weight(1f))
                // This button calls Repo.refreshHost directly; unlike pull-to-refresh, it does not
                // set isRefreshing.
                CircleIcon(Icons.Rounded.Refresh, onClick = { h.tap(); Repo.refreshHost(host.id) },
                    background = Color(if (fox.isDark) 0x29FFFFFF else 0x14000000), contentDescription = "Refresh")
            }

            Spacer(Modifier.height(30.dp))
            // The OS from the host's info wins over host.os. A blank or missing user is dropped,
            // so the line can be the OS name alone.
            Text(
                listOfNotNull(
                    osName(info?.os ?: host.os),
                    info?.user?.takeIf { it.isNotBlank() },
                ).joinToString(" · "),
                color = fox.text.copy(alpha = 0.7f), style = FoxType.label,
            )
            Spacer(Modifier.height(6.dp))
            // Offline beats any count. Otherwise the number uses the hero style and the words use
            // a 26 sp bold span: live = 1 gives "1 session live", live = 3 gives "3 sessions
            // live".
            Text(
                if (!host.online) buildAnnotatedString { append("Offline") }
                else if (live == 0) buildAnnotatedString { append("Ready") }
                else buildAnnotatedString {
                    append("$live"); withStyle(SpanStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold)) {
                        append(if (live == 1) " session live" else " sessions live")
                    }
                },
                color = fox.text, style = FoxType.hero,
            )
            Spacer(Modifier.height(12.dp))
            // The first matching case sets the pill: offline, then waiting, then busy, then live.
            // One waiting item plus two busy sessions shows "1 waiting for you" in amber, and the
            // busy count is not shown.
            val (pill, pillColor) = when {
                !host.online -> hostSubtitle(host) to fox.text
                waiting > 0 -> "$waiting waiting for you" to fox.amber
                busy > 0 -> "$busy working now" to fox.text
                live > 0 -> "All idle" to fox.text
                else -> "No live sessions" to fox.text
            }
            Row(Modifier.height(34.dp).clip(CircleShape).background(Color(if (fox.isDark) 0x29FFFFFF else 0x14000000)).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The pulsing amber dot needs both an online host and a waiting item, so an
                // offline host's pill shows only the subtitle.
                if (waiting > 0 && host.online) { StatusDot(fox.amber, size = 7.dp, pulsing = true); Spacer(Modifier.width(8.dp)) }
                Text(pill, color = pillColor, style = FoxType.labelBold)
            }
            Spacer(Modifier.height(30.dp))
            // quick actions
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // New session and Terminal take host.online as an extra argument while Files and
                // Pair do not; Terminal starts a session with shell = true.
                QuickAction(Icons.Rounded.Add, "New session", { nav.startSession(host.id) }, Modifier.weight(1f), host.online)
                // Files switches the nav tab instead of starting anything on the host.
                QuickAction(Icons.Rounded.Folder, "Files", { nav.tab = Tab.Files }, Modifier.weight(1f))
                QuickAction(Icons.Rounded.Terminal, "Terminal", { nav.startSession(host.id, shell = true) }, Modifier.weight(1f), host.online)
                QuickAction(Icons.Rounded.Link, "Pair", { nav.openPair() }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * Lays out the title, an optional count, an optional trailing slot pushed to the end by a weighted
 * spacer, and an optional footnote below. The count's alpha is 0.55 on a dark theme and 0.45
 * otherwise.
 */
@Composable
private fun SectionHeader(title: String, count: Int?, trailing: @Composable (() -> Unit)?, footnote: String?, dark: Boolean) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = fox.text, style = FoxType.section)
            // A null count omits both the number and its 10 dp gap.
            count?.let { Spacer(Modifier.width(10.dp)); Text("$it", color = fox.text.copy(alpha = if (dark) 0.55f else 0.45f), style = FoxType.sectionCount) }
            Spacer(Modifier.weight(1f)); trailing?.invoke()
        }
        footnote?.let { Text(it, color = fox.text.copy(alpha = 0.5f), style = FoxType.caption, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp)) }
    }
}

// Draws a single session as a list row with its avatar, status dot, status label and last-update time.
@Composable
fun SessionRow(s: Session, info: HostInfo?, hostName: String? = null, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // One status colour drives both the badge dot and, except for exited sessions, the status
    // label.
    val dot = statusColor(s.status, fox)
    // read the tick so this row recomposes whenever it changes
    LocalTick.current
    // A given hostName comes first and a null one is dropped, so the row reads "host · subtitle"
    // or just the subtitle.
    val subtitle = listOfNotNull(hostName, sessionSubtitle(s, info)).joinToString(" · ")
    ListRow(
        title = s.displayTitle,
        subtitle = subtitle,
        leading = {
            Box(contentAlignment = Alignment.TopStart) {
                SessionAvatar(s, info)
                // A 14 dp circle in the surface colour at the avatar's bottom-right corner rings
                // the 9 dp dot so it stands out against the avatar.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(fox.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    // The dot pulses for "busy" and "starting", the same statuses Hero counts as
                    // busy.
                    StatusDot(dot, pulsing = s.status == "busy" || s.status == "starting", size = 9.dp)
                }
            }
        },
        trailing = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // An exited session's label uses the secondary text colour instead of the status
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
            // Sessions not started from the desktop get no origin caption.
            null
        },
        onLongClick = onLongClick,
        onClick = onClick,
    )
}

// A row that shows a computer icon, a small gap and the "Started on the device" caption.
@Composable
fun OriginMark(modifier: Modifier = Modifier) =
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 12 dp icon in the tertiary colour, matching the caption beside it.
        Icon(
            imageVector = Icons.Rounded.Computer,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = fox.textTertiary,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Started on the device",
            color = fox.textTertiary,
            maxLines = 1,
            style = FoxType.caption,
        )
    }

// Row for a pending permission request: icon, title and details, and approve and deny pills.
// The pills are disabled while a decision is being sent.
@Composable
fun PermRow(p: PendingPerm, session: Session?, onOpen: () -> Unit) {
    // sending is keyed on the request id, so a new request shown in the same spot starts with its
    // pills enabled.
    val h = rememberHaptics(); val requestId = p.item.id
    var sending by remember(requestId) { mutableStateOf(false) }
    // A tap anywhere in the row opens the session; the pills below take their own clicks.
    Column(Modifier.fillMaxWidth().bounceClick(scale = 0.99f, onClick = onOpen).padding(16.dp, 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconDisc(Icons.Rounded.Shield, tint = fox.amber, background = fox.amber.copy(alpha = 0.16f))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // The title falls back from the item's title to its tool name, then to "Permission
                // request".
                Text(p.item.title.ifBlank { p.item.tool.ifBlank { "Permission request" } }, color = fox.text, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, style = FoxType.mono.copy(fontSize = 14.sp, fontWeight = FontWeight(500)))
                Spacer(Modifier.height(2.dp))
                // Tool and session title are joined with blanks removed, so a missing session
                // leaves just the tool name.
                Text(listOf(p.item.tool, session?.displayTitle ?: "").filter { it.isNotBlank() }.joinToString(" · "), color = fox.textSecondary, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = FoxType.label)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The start padding indents the pills past the icon column so they line up under the text.
        Row(Modifier.padding(start = 58.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // sending is set before the request and cleared in a finally, whether Repo.answerPerm
            // returns or throws; both pills stay disabled in between. Deny below follows the same
            // pattern.
            SmallPill("Approve", { h.confirm(); sending = true; Repo.act { try { Repo.answerPerm(p, true) } finally { sending = false } } }, Modifier.weight(1f), filled = true, enabled = !sending)
            SmallPill("Deny", { h.reject(); sending = true; Repo.act { try { Repo.answerPerm(p, false) } finally { sending = false } } }, Modifier.weight(1f), enabled = !sending)
        }
    }
}

@Composable
fun NeedsRow(p: PendingPerm, session: Session?, onOpen: () -> Unit) {
    // Every kind other than "plan" is shown as a question. For a plan line such as "## **Step**
    // one", trimStart strips "## **" and the replace removes the remaining "**", giving "Step
    // one". Otherwise the first non-blank question's text is used, with fixed fallbacks for both.
    val plan = p.item.kind == "plan"
    // For a plan, the title is its first non-blank line with markdown markers stripped.
    val title = if (plan) p.item.plan.lineSequence()
        .map { it.trim().trimStart('#', '-', '*', '>', ' ').replace("**", "").replace("`", "") }
        .firstOrNull { it.isNotBlank() } ?: "A plan is ready"
    else p.item.questions.firstOrNull()?.question?.takeIf { it.isNotBlank() } ?: "The model has a question"
    // more is one less than the question count. Zero questions give −1 and the label "Question";
    // three give "3 questions". For plans it is unused.
    val more = p.item.questions.size - 1
    Row(
        Modifier.fillMaxWidth().bounceClick(scale = 0.99f, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is a checklist for a plan and a question icon otherwise, both on an amber disc.
        IconDisc(if (plan) Icons.Rounded.Checklist else Icons.Rounded.QuestionAnswer,
            tint = fox.amber, background = fox.amber.copy(alpha = 0.16f))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = FoxType.bodyMedium, color = fox.text,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            val kind = if (plan) "Plan to review"
                       else if (more > 0) "${more + 1} questions" else "Question"
            // Blank parts are filtered out, so a missing session or a blank session title leaves
            // only the kind label.
            val sub = listOfNotNull(kind, session?.displayTitle).filter { it.isNotBlank() }.joinToString(" · ")
            Text(sub, style = FoxType.label, color = fox.textSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(10.dp))
        // The pill and the whole row call the same onOpen; the row has no way to answer directly.
        SmallPill(if (plan) "Review" else "Answer", onClick = onOpen, filled = true)
    }
}

// Provider card of the home screen: a tile that shows a provider's colours,
// name, detail, models and the capability tags it offers.
@Composable
private fun ProviderCard(p: Provider, info: HostInfo?, onClick: () -> Unit) {
    // providerColors returns two colours for the card's linear gradient, chosen from the id and
    // the vendor.
    val (a, b) = providerColors(p.id, p.vendor)
    // Capability sets are gathered per model; the tag row below checks them across all models.
    val caps = p.models.map { it.caps }
    Column(
        Modifier
            .size(width = 288.dp, height = 176.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(a, b)))
            .bounceClick(scale = 0.97f, onClick = onClick)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The small top label is the vendor in upper case, or the provider name when the
            // vendor is blank.
            Text((if (p.vendor.isBlank()) p.name else p.vendor).uppercase(), style = FoxType.micro,
                color = Color.White.copy(0.75f), modifier = Modifier.weight(1f))
            // Each terminal id gets a tag showing the matching terminal's name from the host info,
            // or the raw id when no match is found.
            p.terminals.forEach { t ->
                Spacer(Modifier.width(6.dp))
                Tag(info?.terminal(t)?.name ?: t, bg = Color.White.copy(0.18f), fg = Color.White)
            }
        }
        Spacer(Modifier.height(6.dp))
        // A blank provider name falls back to its id.
        Text(p.name.ifBlank { p.id }, style = FoxType.title, color = Color.White,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (p.detail.isNotBlank()) {
            Text(p.detail, style = FoxType.label, color = Color.White.copy(0.78f),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The weighted spacer pushes the model line and tags to the bottom of the fixed 176 dp
        // card.
        Spacer(Modifier.weight(1f))
        // Up to two model names, plus a count of the rest
        val names = p.models.take(2).joinToString(" · ") { it.label } +
            if (p.models.size > 2) "  +${p.models.size - 2}" else ""
        // With models labelled A, B, C and D, names is "A · B  +2". ctx is the largest context
        // across models, or 0 with no models.
        val ctx = p.models.maxOfOrNull { it.context } ?: 0L
        // With no models, names is blank and "No models reported" shows. The context suffix is
        // added only when exactly one model exists and its context is positive.
        Text(
            names.ifBlank { "No models reported" } +
                if (ctx > 0 && p.models.size == 1) "  ·  ${formatContext(ctx)} context" else "",
            style = FoxType.labelBold, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // All capability tags share one translucent white background.
            val chipBg = Color.White.copy(0.18f)
            // A tag for each capability any model offers; none at all means text only
            if (caps.any { it.image }) Tag("Image", bg = chipBg, fg = Color.White, icon = Icons.Rounded.Image)
            if (caps.any { it.pdf })   Tag("PDF", bg = chipBg, fg = Color.White, icon = Icons.Rounded.PictureAsPdf)
            if (caps.any { it.audio }) Tag("Audio", bg = chipBg, fg = Color.White, icon = Icons.Rounded.AudioFile)
            if (caps.any { it.video }) Tag("Video", bg = chipBg, fg = Color.White, icon = Icons.Rounded.Videocam)
            // none is true on an empty list, so a provider with no models also shows "Text only".
            if (caps.none { it.image || it.pdf || it.audio || it.video }) {
                Tag("Text only", bg = chipBg, fg = Color.White)
            }
        }
    }
}

// The device switcher sheet lists the hosts and offers pairing a new device.
// Without an onPick callback, picking a host selects it in the repository.
@Composable fun DeviceSwitcherSheet(
    hosts: List<Host>,
    selectedId: String?,
    onDismiss: () -> Unit,
    onPick: ((Host) -> Unit)? = null,
) {
    // nav is needed only for the pairing action.
    val nav = LocalNav.current
    FoxSheet(onDismiss = onDismiss, title = "Devices") {
        // With an empty list only the pairing action shows. Blank names fall back to "Device".
        // Every pick closes the sheet afterwards.
        hosts.forEach { host ->
            ListRow(
                title = host.name.ifBlank { "Device" },
                subtitle = "${hostSubtitle(host)} · ${osName(host.os)}",
                modifier = Modifier.padding(horizontal = 8.dp),
                leading = { ComputerIcon(host) },
                trailing = { CheckIcon(host, selectedId) },
                onClick = {
                    if (onPick != null) onPick(host) else Repo.selectHost(host.id)
                    onDismiss()
                },
            )
        }
        // The sheet is dismissed before the pairing screen opens.
        SheetAction(
            icon = Icons.Rounded.Add,
            label = "Pair a device",
            onClick = {
                onDismiss()
                nav.openPair()
            },
        )
    }
}

/** A check mark rendered only while [host]'s id is [selectedId]. */
@Composable
internal fun RowScope.CheckIcon(host: Host, selectedId: String?) {
    // A null selectedId matches no host, so no row shows a check.
    if (host.id == selectedId) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = fox.accent,
        )
    }
}

/** The computer glyph with a green/grey online status dot. */
@Composable
internal fun ComputerIcon(host: Host) {
    // Same badge layout as the session avatar: a 14 dp ring in the surface colour around a 9 dp
    // dot.
    Box {
        IconDisc(Icons.Rounded.Computer)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(14.dp)
                .clip(CircleShape)
                .background(fox.surface),
            contentAlignment = Alignment.Center,
        ) {
            StatusDot(if (host.online) fox.green else fox.grey, size = 9.dp)
        }
    }
}

/**
 * Answers a pending permission with "Allow" and clears the sending
 * state afterwards, whether or not the answer went through.
 */
suspend fun allowPermission(perm: PendingPerm, sending: MutableState<Boolean>) {
    // Passes the host, session and request ids separately to Repo.answerPermission, unlike
    // PermRow's pills, which hand the whole item to Repo.answerPerm.
    try { Repo.answerPermission(perm.hostId, perm.sessionId, perm.item.id, true) }
    finally { sending.value = false }
}

/**
 * Answers a pending permission with "Deny" and clears the sending
 * state afterwards. Sibling to [allowPermission].
 */
suspend fun denyPermission(perm: PendingPerm, sending: MutableState<Boolean>) {
    // Same call as allowPermission with false; sending is cleared in the finally here too.
    try { Repo.answerPermission(perm.hostId, perm.sessionId, perm.item.id, false) }
    finally { sending.value = false }
}

/** Stands where a provider card will be, at its size, until the host's info arrives. */
@Composable
private fun SkeletonTile() {
    // Uses the provider card's 288 by 176 dp size and 24 dp corners, so swapping in the real cards
    // does not shift the row.
    Box(Modifier.size(width = 288.dp, height = 176.dp).clip(RoundedCornerShape(24.dp)).background(fox.surface))
}

/** The card in place of provider tiles: an offline host and a host with none each say why. */
private fun noProvidersContent(hi: HostInfo?, host: Host): @Composable ColumnScope.() -> Unit = {
    // The name from the host's own info is preferred, like the OS in the hero.
    val name = hi?.name?.takeIf { it.isNotBlank() } ?: host.name.ifBlank { "Device" }
    if (!host.online) {
        // Offline is checked first, so an offline host never gets the Rescan hint, matching the
        // header, which passes no Rescan label for it.
        EmptyState(Icons.Rounded.CloudOff, "$name is offline", "Its providers show here once it is back online.")
    } else {
        EmptyState(Icons.Rounded.SmartToy, "No providers found", "Install a coding agent CLI on $name, then tap Rescan.")
    }
}

/** A provider card; tapping it opens the new-session sheet with that provider chosen. */
@Composable
private fun ProviderItem(providers: List<Provider>, idx: Int, hi: HostInfo?, host: Host, nav: Nav) {
    // The provider is looked up by index from the list that also supplies the LazyRow keys.
    val p = providers[idx]
    // The providerId is passed to nav.startSession, preselecting this provider for the new session
    // on this host.
    val onClick = remember(nav, host, p) { { nav.startSession(host.id, providerId = p.id) } }
    ProviderCard(p, hi, onClick)
}

/**
 * The hero's backdrop: [a] glows from the top left and [b] from the right, both fading into the
 * page colour at the bottom so the hero meets the cards below without an edge.
 */
private fun Modifier.heroGlow(c: FoxColors, a: Color, b: Color): Modifier = drawBehind {
    // Softer on a light page, where full-strength colour would drown the dark text.
    val alpha = if (c.isDark) 0.55f else 0.3f
    // Draw order matters: the page colour goes first, the two glows on top of it, and the bottom
    // fade last so it covers both glows.
    drawRect(c.bg)
    // The first glow is centred on the top-left corner with a radius of 0.9 of the larger side. In
    // a 400 × 600 box that radius is 540.
    drawRect(Brush.radialGradient(listOf(a.copy(alpha = alpha), Color.Transparent), Offset(0f, 0f), size.maxDimension * 0.9f))
    // The second glow is centred on the right edge 35% of the way down, with a radius of 0.8 of
    // the larger side. In a 400 × 600 box that is centre (400, 210) and radius 480.
    drawRect(Brush.radialGradient(listOf(b.copy(alpha = alpha), Color.Transparent), Offset(size.width, size.height * 0.35f), size.maxDimension * 0.8f))
    // The top 60% stays clear, then the colour blends into the page background at the bottom edge.
    drawRect(Brush.verticalGradient(0.6f to Color.Transparent, 1f to c.bg))
}
