package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.SectionTitle

@Composable private fun LazyItemScope.HomeScreenItemContent(
    info: HostInfo?, host: Host, nav: Nav,
) {
    // section header + rescan link
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Remembered per host so the rescan callback is rebuilt only when the host changes.
        val onRescan = remember(host) { { Repo.act { Repo.rescan(host) } } }
        // No link label is passed while the host is offline.
        SectionTitle("Providers", Modifier.weight(1f),
            if (host.online) "Rescan" else null, onRescan)
    }

    val hi = info
    // Null info yields an empty list, so an offline host without info falls through to the
    // no-providers card.
    val providers = hi?.providers.orEmpty()
    when {
        // host is online but its info has not arrived yet: show placeholder tiles
        hi == null && host.online -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(2) { SkeletonTile() }
        }
        providers.isEmpty() -> FoxCard(
            Modifier.padding(horizontal = 16.dp),
            content = noProvidersContent(hi, host),
        )
        else -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by provider id keeps each tile's state with its provider when the list
            // changes; ids must be unique, since duplicate keys make the row throw.
            items(providers.size, key = { providers[it].id }) { idx ->
                ProviderItem(providers, idx, hi, host, nav)
            }
        }
    }

    Spacer(Modifier.height(8.dp))
}
