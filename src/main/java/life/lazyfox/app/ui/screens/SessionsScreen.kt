package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.data.Session
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.BigTitle
import life.lazyfox.app.ui.components.FilterPill
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.theme.fox
import androidx.compose.material.icons.rounded.Add
import life.lazyfox.app.ui.components.CircleIcon
import androidx.compose.material.icons.rounded.Close
import life.lazyfox.app.ui.components.FoxCard
import androidx.compose.material.icons.rounded.Forum
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.SkeletonRow
import life.lazyfox.app.data.Repo

// PLACEHOLDER: Sessions tab
@Composable
fun SessionsScreen() {
}

// PLACEHOLDER: Sessions tab
@Composable
private fun RowScope.SessionsTitleContent(nav: Nav, selected: State<String?>, hosts: State<List<Host>>) {
}

// A session plus the host it lives on.
internal data class HostSession(val host: Host, val session: Session)

/**
 * Opens [session] through [nav]; the last argument is true for
 * sessions that are not chats.
 */
internal fun OpenSessionAction(
    nav: Nav,
    session: HostSession,
) = nav.openSession(session.host.id, session.session.id, !session.session.chat)

/**
 * Stores [session] in the screen-level [menu] state slot.
 */
internal fun SetMenuSession(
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

@Composable
/**
 * Title + search + filter-pill header rendered above the sessions list.
 */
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
        SessionsTitleContent(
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
 * Clearing sets an empty string, not null, because the state holds a non-null String.
 */
@Composable
private fun ClearQueryButton(query: MutableState<String>) {
    CircleIcon(
        Icons.Rounded.Close,
        onClick = { query.value = "" },
        size = 26.dp,
        background = fox.surfaceHigh,
        contentDescription = "Clear",
    )
}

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

@Composable
/**
 * Placeholder body of the sessions card. Renders skeleton rows while
 * there are no sessions and some hosts have not loaded yet, otherwise
 * an [EmptyState] whose text depends on whether [flat] is empty.
 */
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
