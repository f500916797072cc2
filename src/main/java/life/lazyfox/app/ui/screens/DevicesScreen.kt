/*
 * Shows the paired computers from Repo's flows and lets the user refresh, pair, rename, unpair or
 * open one. DevicesScreen collects hosts, the selected id, host info and sessions, then hands each
 * card only its own host's slice through DeviceCardContent. Rename and unpair run through two
 * MutableState<Host?> holders owned by DevicesScreen: a card's pill writes a host into one, and
 * the matching sheet at the end of DevicesScreen shows while it is non-null and clears it on
 * dismiss. Tapping a card's header selects that host in Repo and switches the nav tab to Home.
 */
package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.data.runAct
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.NavBarSpace
import life.lazyfox.app.ui.Tab
import life.lazyfox.app.ui.components.BigTitle
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.ConfirmSheet
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.PromptSheet
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.components.hostSubtitle
import life.lazyfox.app.ui.components.osName
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** The Devices tab: one card per paired computer, with rename, unpair and pairing a new one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    // Kept as a State rather than a by-delegate, so the card reads .value itself inside its
    // trailing slot.
    val selected = Repo.selectedHostId.collectAsStateWithLifecycle()
    val hostInfo by Repo.hostInfo.collectAsStateWithLifecycle()
    val sessions by Repo.sessions.collectAsStateWithLifecycle()
    // Set by a card's pills; the sheets below show while they hold a host.
    val rename = remember { mutableStateOf<Host?>(null) }
    val unpair = remember { mutableStateOf<Host?>(null) }
    // Local only: it drives the pull spinner and is changed nowhere but the onRefresh coroutine
    // below.
    var refreshing by remember { mutableStateOf(false) }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                // runAct turns a relay failure into a toast, so the spinner is always reset.
                runAct { Repo.refreshAll() }
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize().background(fox.bg),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + NavBarSpace),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "title") {
                BigTitle("Devices") {
                    CircleIcon(Icons.Rounded.Add, { nav.openPair() }, contentDescription = "Pair a device")
                }
            }
            // LazyColumn keys must be unique, so two hosts with the same id would make this list
            // fail; the id key also keeps each card's item state with its host when the list
            // reorders.
            items(hosts, key = { it.id }) { host ->
                FoxCard(Modifier.padding(horizontal = 16.dp)) {
                    // hostInfo has no entry until info for that host is loaded, so info can be
                    // null; a host with no sessions entry gets an empty list and shows "0 live".
                    DeviceCardContent(host, nav, selected, hostInfo[host.id], sessions[host.id].orEmpty(), rename, unpair)
                }
            }
        }
    }

    rename.value?.let { host ->
        PromptSheet(
            title = "Rename device",
            initial = host.name,
            placeholder = "Name",
            action = "Rename",
            onConfirm = { name -> Repo.act { Repo.renameHost(host.id, name.trim()) } },
            onDismiss = { rename.value = null },
        )
    }
    unpair.value?.let { host ->
        // With the last computer gone, AppRoot shows onboarding by itself.
        ConfirmSheet(
            "Unpair ${host.name.ifBlank { "Device" }}?",
            "This phone will no longer reach this computer. Pair it again to get it back.",
            "Unpair",
            onConfirm = { Repo.act { Repo.unpair(host.id) } },
            onDismiss = { unpair.value = null },
            destructive = true,
        )
    }
}

// Card body for one paired host on the Devices screen: header row, system/version
// and providers/sessions stats, and the Rename/Unpair actions.
@Composable
private fun ColumnScope.DeviceCardContent(
    host: Host,
    nav: Nav,
    selected: State<String?>,
    info: HostInfo?,
    list: List<Session>,
    rename: MutableState<Host?>,
    unpair: MutableState<Host?>,
) {
    // The trailing check compares this host with the selected id, and a click goes through
    // openHost at the end of this code.
    ListRow(
        title = host.name.ifBlank { "Device" },
        titleModifier = Modifier.padding(top = 6.dp),
        subtitle = hostSubtitle(host),
        leading = { ComputerIcon(host) },
        trailing = { CheckIcon(host, selected.value) },
        onClick = { nav.openHost(host) },
    )
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Live info wins over the stored host fields, and blank parts are dropped before joining.
        // If arch is blank, only the OS name shows; if both parts are blank, the cell is empty.
        Stat("System", listOf(osName(info?.os ?: host.os), info?.arch ?: host.arch).filter { it.isNotBlank() }.joinToString(" "), Modifier.weight(1f))
        // The version comes from info, then from the stored host, and shows "—" when both are
        // blank.
        Stat("Version", (info?.version ?: host.version).ifBlank { "—" }, Modifier.weight(1f))
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // "—" means info is not loaded yet. "None" means info is loaded but its provider list is
        // empty, because joinToString on an empty list gives "". Otherwise the cell shows the
        // provider names joined by commas.
        Stat(
            "Providers",
            info?.providers?.joinToString(", ") { it.name }?.ifBlank { "None" } ?: "—",
            Modifier.weight(1f),
        )
        // With 5 sessions of which 3 are live, this shows "3 live · 2 ended". When every session
        // is live, or there are none, only the "N live" part shows.
        Stat(
            "Sessions",
            "${list.count { it.live }} live" + if (list.size > list.count { it.live }) " · ${list.size - list.count { it.live }} ended" else "",
            Modifier.weight(1f),
        )
    }
    // Rename + Unpair
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Storing the host here is what opens the rename sheet in DevicesScreen.
        SmallPill("Rename", { rename.value = host }, Modifier.weight(1f), icon = Icons.Rounded.Edit)
        // Like Rename, this only stores the host; nothing is unpaired until the sheet is
        // confirmed.
        SmallPill("Unpair", { unpair.value = host }, Modifier.weight(1f), icon = Icons.Rounded.LinkOff, accent = fox.red)
    }
}

/** A small label over its value, one cell of a device card's stats. */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(label, style = FoxType.caption, color = fox.textTertiary)
        Text(value, style = FoxType.label, color = fox.text)
    }
}

/** Opening a computer makes it the selected one and shows it on Home. */
private fun Nav.openHost(host: Host) {
    // The selection is written to Repo before the tab changes.
    Repo.selectHost(host.id)
    // tab is a property on Nav, and setting it to Home switches the visible tab.
    tab = Tab.Home
}
