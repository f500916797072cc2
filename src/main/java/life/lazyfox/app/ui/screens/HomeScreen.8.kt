package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.hostSubtitle
import life.lazyfox.app.ui.components.osName

// The device switcher sheet lists the hosts and offers pairing a new device.
// Without an onPick callback, picking a host selects it in the repository.
@Composable fun DeviceSwitcherSheet(
    hosts: List<Host>,
    selectedId: String?,
    onDismiss: () -> Unit,
    onPick: ((Host) -> Unit)? = null,
) {
    // Read here during composition, since CompositionLocal values cannot be read inside the
    // non-composable click lambda.
    val nav = LocalNav.current
    FoxSheet(onDismiss = onDismiss, title = "Devices") {
        // With an empty list only the pairing action shows. Blank names fall back to "Device", and
        // the avatar is their first character. Every pick closes the sheet afterwards.
        hosts.forEach { host ->
            ListRow(
                title = host.name.ifBlank { "Device" },
                subtitle = "${hostSubtitle(host)} · ${osName(host.os)}",
                modifier = Modifier.padding(horizontal = 8.dp),
                leading = { Text(host.name.ifBlank { "Device" }.take(1)) },
                trailing = {
                    if (host.id == selectedId) Icon(Icons.Rounded.Check, contentDescription = null)
                },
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
