package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.Nav
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.components.hostSubtitle
import life.lazyfox.app.ui.components.osName
import life.lazyfox.app.ui.theme.fox

// PLACEHOLDER: Devices tab, pairing and onboarding
@Composable
fun DevicesScreen() {
}

// PLACEHOLDER: Devices tab, pairing and onboarding
@Composable
private fun HostIconSlot(host: Host) {
}

// PLACEHOLDER: Devices tab, pairing and onboarding
@Composable
private fun RowScope.HostActionsSlot(host: Host, selected: State<String?>) {
}

// PLACEHOLDER: Devices tab, pairing and onboarding
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
}

// PLACEHOLDER: Devices tab, pairing and onboarding
private fun Nav.openHost(host: Host) {
}

// Card body for one paired host on the Devices screen: header row, system/version
// and providers/sessions stats, and the Rename/Unpair actions.
internal class DeviceCardContent(
    private val host: Host,
    private val nav: Nav,
    private val selected: State<String?>,
    private val info: HostInfo?,
    private val list: List<Session>,
    private val rename: MutableState<Host?>,
    private val unpair: MutableState<Host?>,
) {
    /**
     * The ColumnScope receiver means this must be invoked inside a Column, which stacks the rows.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        ListRow(
            title = host.name.ifBlank { "Device" },
            titleModifier = Modifier.padding(top = 6.dp),
            subtitle = hostSubtitle(host),
            leading = { HostIconSlot(host) },
            trailing = { HostActionsSlot(host, selected) },
            onClick = { nav.openHost(host) },
        )
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Fresh info wins over the host's stored fields. Blank parts are dropped, so a missing
            // arch yields "Linux" rather than "Linux ".
            Stat("System", listOf(osName(info?.os ?: host.os), info?.arch ?: host.arch).filter { it.isNotBlank() }.joinToString(" "), Modifier.weight(1f))
            Stat("Version", (info?.version ?: host.version).ifBlank { "—" }, Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Null info means details are not known yet and shows "—". An empty provider list
            // joins to "", which becomes "None", as do names that are all blank.
            Stat(
                "Providers",
                info?.providers?.joinToString(", ") { it.name }?.ifBlank { "None" } ?: "—",
                Modifier.weight(1f),
            )
            // The ended count appears only when some sessions are not live. For example, 5
            // sessions with 2 live give "2 live · 3 ended", and 2 of 2 live give "2 live".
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
            // Both pills only store this host in the shared state; nothing is renamed or unpaired
            // here.
            SmallPill("Rename", { rename.value = host }, Modifier.weight(1f), icon = Icons.Rounded.Edit)
            SmallPill("Unpair", { unpair.value = host }, Modifier.weight(1f), icon = Icons.Rounded.LinkOff, accent = fox.red)
        }
    }
}
