package life.lazyfox.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.SkeletonRow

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
