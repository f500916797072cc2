package life.lazyfox.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxCard

/**
 * Lazy content slot for the search-no-match state — a [FoxCard] wrapping an [EmptyState] with a
 * "Clear filter" affordance.
 *
 * Stable slot: captures only the [query] state.
 */
internal class NoMatchItem(private val query: MutableState<String>) : @Composable ((LazyItemScope) -> Unit) {
    /**
     * remember(query) rebuilds the clear action only when a different state object is passed; the
     * action writes an empty string.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        FoxCard(
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            // Reading query.value here recomposes this slot on every edit; trim() drops
            // surrounding spaces from the quote, so "  log " shows “log”.
            EmptyState(
                icon = Icons.Rounded.SearchOff,
                title = "Nothing matches",
                body = "No name in this folder contains “${query.value.trim()}”.",
                actionLabel = "Clear filter",
                onAction = remember(query) { { query.value = "" } },
            )
        }
    }
}
