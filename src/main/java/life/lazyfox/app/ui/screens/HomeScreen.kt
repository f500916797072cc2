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
import life.lazyfox.app.ui.navBarSpace
import life.lazyfox.app.ui.theme.fox

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen() {
    val nav = LocalNav.current
    // Tied to this composition, so a refresh in flight is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    val selectedId by Repo.selectedHostId.collectAsStateWithLifecycle()
    val hostInfo by Repo.hostInfo.collectAsStateWithLifecycle()
    val allSessions by Repo.sessions.collectAsStateWithLifecycle()
    val loaded by Repo.sessionsLoaded.collectAsStateWithLifecycle()
    val allPerms by Repo.perms.collectAsStateWithLifecycle()

    // Falls back to the first host; with no hosts at all nothing is shown.
    val host = hosts.firstOrNull { it.id == selectedId } ?: hosts.firstOrNull() ?: return
    val info = hostInfo[host.id]
    // A host with no entry yet gets an empty list; loaded is passed along separately so
    // SessionsSection can receive both.
    val sessions = allSessions[host.id] ?: emptyList()
    val perms = allPerms.filter { it.hostId == host.id }

    var showSwitcher by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Bottom padding so the last row clears the system navigation bar and the app's nav bar.
    val bottomClearance = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + navBarSpace

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            scope.launch {
                isRefreshing = true
                // The three refreshes run in order, so a failure in one skips the ones after it.
                // runCatching keeps that failure inside this block, which means isRefreshing is
                // always reset below and the spinner never sticks.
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
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = bottomClearance),
        ) {
            // Fixed keys keep each section's item state in place when the "needs" item appears or
            // disappears.
            item(key = "hero") {
                HeroSection(host, info, sessions, perms, onSwitch = { showSwitcher = true })
            }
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

    if (showSwitcher) {
        DeviceSwitcherSheet(
            hosts = hosts,
            selectedId = host.id,
            onDismiss = { showSwitcher = false },
        )
    }
}
