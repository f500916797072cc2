package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.BigTitle
import life.lazyfox.app.ui.components.FilterPill
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.theme.fox

@Composable
/**
 * Title + search + filter-pill header rendered above the sessions list.
 */
internal fun SessionsHeaderItem(
    query: MutableState<String>,
    nav: Nav,
    selected: State<String>,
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
