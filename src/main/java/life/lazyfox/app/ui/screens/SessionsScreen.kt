package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.NavBarSpace
import life.lazyfox.app.ui.components.BigTitle
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FilterPill
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.Hairline
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.SkeletonRow
import life.lazyfox.app.ui.session.resumeSession
import life.lazyfox.app.ui.session.toggleVisibilityAndAnnounce
import life.lazyfox.app.ui.theme.fox

/**
 * The Sessions tab: every session on every paired computer in one list, with search, status
 * filters, pull to refresh and a long-press menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionsScreen() {
    val nav = LocalNav.current
    // Tied to this composition, so a refresh or menu action in flight ends when the tab leaves.
    val scope = rememberCoroutineScope()
    val hosts = Repo.hosts.collectAsStateWithLifecycle()
    val selected = Repo.selectedHostId.collectAsStateWithLifecycle()
    val hostInfo by Repo.hostInfo.collectAsStateWithLifecycle()
    val allSessions by Repo.sessions.collectAsStateWithLifecycle()
    val loaded = Repo.sessionsLoaded.collectAsStateWithLifecycle()
    val query = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf("all") }
    val refreshing = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf<HostSession?>(null) }

    // Every session across hosts, live first, then the most recently updated, as Home's card
    // orders them.
    val flat = hosts.value.flatMap { h -> allSessions[h.id].orEmpty().map { HostSession(h, it) } }
        .sortedWith(compareByDescending<HostSession> { it.session.live }.thenByDescending { it.session.updatedAt })
    // The query matches title, folder or host name; the pill counts come from the unfiltered list.
    val q = query.value.trim()
    val shown = flat.filter { (h, s) ->
        (q.isEmpty() || listOf(s.displayTitle, s.cwd, h.name).any { it.contains(q, ignoreCase = true) }) &&
            when (filter.value) {
                "active" -> s.live
                "waiting" -> s.status == "waiting"
                "exited" -> s.status == "exited"
                else -> true
            }
    }
    // The host name is only worth a place in the row when there is more than one host.
    val many = hosts.value.size > 1
    val bottomClearance = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + NavBarSpace

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshSessions(refreshing) } },
        modifier = Modifier.fillMaxSize().background(fox.bg).statusBarsPadding(),
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomClearance)) {
            item(key = "header") {
                SessionsHeaderItem(
                    query = query,
                    nav = nav,
                    selected = selected,
                    hosts = hosts,
                    filter = filter,
                    active = flat.count { it.session.live },
                    waiting = flat.count { it.session.status == "waiting" },
                    exited = flat.count { it.session.status == "exited" },
                )
            }
            if (shown.isEmpty()) {
                // The card gets the unfiltered list, so it can tell "nothing yet" from "nothing
                // matches".
                item(key = "empty") { SessionsListCard(flat, hosts, loaded) }
            } else {
                items(
                    shown.size,
                    key = itemKey(shown) { _, hs -> "${hs.host.id}/${hs.session.id}" },
                    contentType = itemContentType(shown),
                ) { idx ->
                    val hs = shown[idx]
                    // Each row is a slice of one card: the first rounds the top, the last the
                    // bottom.
                    val top = if (idx == 0) 24.dp else 0.dp
                    val bottom = if (idx == shown.lastIndex) 24.dp else 0.dp
                    Column(
                        Modifier.padding(horizontal = 16.dp)
                            .clip(RoundedCornerShape(top, top, bottom, bottom))
                            .background(fox.surface),
                    ) {
                        if (idx > 0) Hairline()
                        SessionRow(
                            hs.session,
                            hostInfo[hs.host.id],
                            hostName = if (many) hs.host.name else null,
                            onLongClick = { setMenuSession(hs, menu) },
                            onClick = { openHostSession(nav, hs) },
                        )
                    }
                }
            }
        }
    }

    menu.value?.let { hs -> SessionMenu(hs, scope = scope, onDismiss = { menu.value = null }) }
}

/**
 * Long-press menu of one session: show on / hide from its computer and end while it runs,
 * resume once it has ended (when the provider can), remove at any time.
 */
@Composable
private fun SessionMenu(hs: HostSession, scope: CoroutineScope, onDismiss: () -> Unit) {
    val (host, s) = hs
    FoxSheet(onDismiss = onDismiss, title = s.displayTitle) {
        if (s.live) {
            SheetAction(
                if (s.visible) Icons.Rounded.VisibilityOff else Icons.Rounded.DesktopWindows,
                if (s.visible) "Hide from ${host.name}" else "Show on ${host.name}",
                { onDismiss(); toggleVisibilityAndAnnounce(scope, host.id, s.id, s, host) },
            )
            SheetAction(
                Icons.Rounded.StopCircle,
                "End session",
                { onDismiss(); Repo.act { Repo.kill(host.id, s.id) } },
                tint = fox.red,
            )
        } else if (s.resumable) {
            SheetAction(Icons.Rounded.PlayArrow, "Resume", { onDismiss(); resumeSession(scope, host.id, s.id)() })
        }
        SheetAction(
            Icons.Rounded.DeleteOutline,
            "Remove",
            { onDismiss(); Repo.act { Repo.remove(host.id, s.id) } },
            tint = fox.red,
        )
    }
}

/**
 * Title + search + filter-pill header rendered above the sessions list.
 */
@Composable
internal fun SessionsHeaderItem(
    query: MutableState<String>,
    nav: Nav,
    selected: State<String?>,
    hosts: State<List<Host>>,
    filter: MutableState<String>,
    active: Int,
    waiting: Int,
    exited: Int,
) {
    BigTitle("Sessions") {
        SessionsNewButton(
            nav = nav,
            selected = selected,
            hosts = hosts,
        )
    }
    // Controlled field: it shows query.value and every edit is written straight back to query, so
    // that state alone holds the search text.
    FoxField(
        value = query.value,
        onChange = { query.value = it },
        placeholder = "Search sessions",
        modifier = Modifier.padding(horizontal = 16.dp),
        leading = Icons.Rounded.Search,
        keyboardImeAction = ImeAction.Search,
        containerColor = fox.surface,
        trailing = if (query.value.isNotEmpty()) {
            { ClearQueryButton(query) }
        } else {
            // With an empty query there is no trailing slot, so the clear button appears only once
            // there is text to clear.
            null
        },
    )
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Filter keys are the lowercase strings "all", "active", "waiting" and "exited". Any other
        // filter value leaves every pill unselected. "All" takes no count.
        FilterPill("All", filter.value == "all", { filter.value = "all" })
        FilterPill("Active", filter.value == "active", { filter.value = "active" }, count = active)
        FilterPill("Waiting", filter.value == "waiting", { filter.value = "waiting" }, count = waiting)
        FilterPill("Exited", filter.value == "exited", { filter.value = "exited" }, count = exited)
    }
}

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
        background = fox.surface,
        contentDescription = "New session",
    )
}

/**
 * The search field's close button. Clears the free-text query.
 * Clearing sets an empty string, not null, because the state holds a non-null String.
 */
@Composable
private fun ClearQueryButton(query: MutableState<String>) {
    // Only the shared query state is written; this button holds no state of its own, so the query's
    // owner sees the change.
    CircleIcon(
        Icons.Rounded.Close,
        onClick = { query.value = "" },
        size = 26.dp,
        background = fox.surfaceHigh,
        contentDescription = "Clear",
    )
}

/**
 * Horizontally padded [FoxCard] holding the [SessionsListContent]
 * placeholder.
 */
@Composable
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

/**
 * Placeholder body of the sessions card. Renders skeleton rows while
 * there are no sessions and some hosts have not loaded yet, otherwise
 * an [EmptyState] whose text depends on whether [flat] is empty.
 */
@Composable
internal fun SessionsListContent(
    flat: List<HostSession>,
    hosts: State<List<Host>>,
    loaded: State<Set<String>>,
) {
    // Skeletons show only while flat is empty and at least one host id is missing from loaded.
    // With no hosts at all, any() is false and the empty state shows at once.
    if (flat.isEmpty() && hosts.value.any { it.id !in loaded.value }) {
        repeat(4) { SkeletonRow() }
        return
    }
    EmptyState(
        icon = Icons.Rounded.Forum,
        title = if (flat.isEmpty()) "No sessions yet" else "Nothing matches",
        body = if (flat.isEmpty()) {
            "Sessions you start on your devices show up here."
        } else {
            "Try another filter or search."
        },
    )
}

/**
 * Reloads everything from the repository. The spinner is shown for as long
 * as the refresh runs.
 */
internal suspend fun refreshSessions(refreshing: MutableState<Boolean>) {
    // Set before the suspending call so the spinner stays visible for the whole reload.
    refreshing.value = true
    Repo.refreshAll()
    refreshing.value = false
}

// A session plus the host it lives on.
internal data class HostSession(val host: Host, val session: Session)

/**
 * Opens [session] through [nav]; the last argument is true for
 * sessions that are not chats.
 */
internal fun openHostSession(
    nav: Nav,
    session: HostSession,
) = nav.openSession(session.host.id, session.session.id, !session.session.chat)

/**
 * Stores [session] in the screen-level [menu] state slot.
 */
internal fun setMenuSession(
    session: HostSession,
    menu: MutableState<HostSession?>,
) {
    // Overwrites any session already stored, so the slot holds at most one.
    menu.value = session
}

/**
 * Reads entries[index] at call time. An out-of-range index throws.
 */
private fun <T> itemKey(entries: List<T>, stable: (Int, T) -> Any): (Int) -> Any = { stable(it, entries[it]) }

// Every item shares one content type.
private fun <T> itemContentType(entries: List<T>): (Int) -> Any? = { entries[it]; null }
