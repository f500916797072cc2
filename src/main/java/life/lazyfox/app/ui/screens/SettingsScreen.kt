/*
 * Shows the settings tab as one scrolling column of cards. Each shown value is collected from a
 * Prefs or RelayClient flow with the lifecycle, and each change goes back through a Prefs setter,
 * so the screen shows the new value when the flow emits it rather than keeping its own copy. Three
 * local flags decide which sheet is open: the relay prompt, the name prompt or the theme picker.
 * Saving the relay address or the phone name writes the pref first and then calls
 * RelayClient.reconnect, and the notifications switch writes first and then calls
 * RelayService.sync.
 */
package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import life.lazyfox.app.BuildConfig
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.service.RelayService
import life.lazyfox.app.ui.NavBarSpace
import life.lazyfox.app.ui.components.BigTitle
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.FoxCard
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.Hairline
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.PromptSheet
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** Terminal font sizes the settings step through; TermController hands the value to the page as is. */
private val TermFontSizes = 8..24

// The three theme modes Prefs and LazyfoxTheme know, with their labels.
private val Themes = listOf("system" to "System", "light" to "Light", "dark" to "Dark")

/**
 * The Settings tab: everything Prefs keeps, plus the relay link's state and the app's version.
 */
@Composable
fun SettingsScreen() {
    // The context is captured here for the RelayService.sync and RelayClient.reconnect calls made
    // from the click handlers below.
    val ctx = LocalContext.current
    val relay by Prefs.relayUrl.collectAsStateWithLifecycle()
    val name by Prefs.deviceName.collectAsStateWithLifecycle()
    val theme by Prefs.theme.collectAsStateWithLifecycle()
    val notifications by Prefs.notifications.collectAsStateWithLifecycle()
    val showHidden by Prefs.showHidden.collectAsStateWithLifecycle()
    val termFont by Prefs.termFontSize.collectAsStateWithLifecycle()
    // Connection state and the last error come from RelayClient, not Prefs, so they change with
    // the link while the tab is open.
    val conn by RelayClient.state.collectAsStateWithLifecycle()
    val lastError by RelayClient.lastError.collectAsStateWithLifecycle()
    // These flags use plain remember rather than rememberSaveable, so an open sheet is not
    // restored when the composition is recreated.
    var editRelay by remember { mutableStateOf(false) }
    var editName by remember { mutableStateOf(false) }
    var themeSheet by remember { mutableStateOf(false) }
    // The bottom inset clears both the system navigation bar and the app's own bar, so the last
    // card can scroll above them.
    val bottomClearance = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + NavBarSpace

    // verticalScroll comes before padding, so the bottom clearance sits inside the scrolled
    // content and the end of the column can still scroll into view.
    Column(
        Modifier.fillMaxSize().background(fox.bg).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(bottom = bottomClearance),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BigTitle("Settings") {}
        FoxCard(Modifier.padding(horizontal = 16.dp)) {
            ListRow("Relay", subtitle = relay, leading = { IconDisc(Icons.Rounded.Dns) }, onClick = { editRelay = true })
            Hairline()
            // The dot pulses while a connection is being made; the last error stays under the title.
            val (color, label) = when (conn) {
                // This when has no else branch, so it must cover every Conn value. A new Conn
                // state stops this from compiling until it gets a colour and a label here.
                Conn.Online -> fox.green to "Connected"
                Conn.Refused -> fox.red to "Refused"
                Conn.Idle -> fox.grey to "Not connected"
                Conn.Connecting -> fox.amber to "Connecting…"
                Conn.Reconnecting -> fox.amber to "Reconnecting…"
            }
            ListRow(
                "Connection",
                subtitle = lastError,
                leading = { IconDisc(Icons.Rounded.Info) },
                trailing = {
                    StatusDot(color, pulsing = conn == Conn.Connecting || conn == Conn.Reconnecting)
                    Text(label, Modifier.padding(start = 8.dp), color = fox.textSecondary, style = FoxType.label)
                },
            )
        }
        FoxCard(Modifier.padding(horizontal = 16.dp)) {
            ListRow("Phone name", subtitle = name, leading = { IconDisc(Icons.Rounded.PhoneAndroid) }, onClick = { editName = true })
            Hairline()
            // An unknown stored mode falls back to the label "System". For example, a stored value
            // of "sepia" matches no pair in Themes, so the subtitle reads "System".
            ListRow(
                "Theme",
                subtitle = Themes.firstOrNull { it.first == theme }?.second ?: "System",
                leading = { IconDisc(Icons.Rounded.Palette) },
                onClick = { themeSheet = true },
            )
        }
        FoxCard(Modifier.padding(horizontal = 16.dp)) {
            // The service keeps the link up only while notifications are on, so it follows the switch.
            ToggleRow(Icons.Rounded.Notifications, "Notifications", notifications) {
                Prefs.setNotifications(it); RelayService.sync(ctx)
            }
            Hairline()
            // Only the pref is written here. Unlike notifications, this switch neither syncs the
            // service nor restarts the link.
            ToggleRow(Icons.Rounded.Visibility, "Show hidden files", showHidden) { Prefs.setShowHidden(it) }
            Hairline()
            // Each button steps by one and is disabled at an end of 8..24, so at 8 only Larger
            // works and at 24 only Smaller does. A stored value outside the range is still shown.
            // At 30, Larger is disabled and Smaller is enabled, so the buttons can only step it
            // back toward the range.
            ListRow(
                "Terminal font size",
                subtitle = "$termFont px",
                leading = { IconDisc(Icons.Rounded.TextFields) },
                trailing = {
                    CircleIcon(
                        Icons.Rounded.Remove,
                        onClick = { Prefs.setTermFontSize(termFont - 1) },
                        size = 34.dp,
                        enabled = termFont > TermFontSizes.first,
                        contentDescription = "Smaller",
                    )
                    Spacer(Modifier.width(8.dp))
                    CircleIcon(
                        Icons.Rounded.Add,
                        onClick = { Prefs.setTermFontSize(termFont + 1) },
                        size = 34.dp,
                        enabled = termFont < TermFontSizes.last,
                        contentDescription = "Larger",
                    )
                },
            )
        }
        FoxCard(Modifier.padding(horizontal = 16.dp)) {
            // The version name comes from BuildConfig, so it is fixed when the app is built.
            ListRow(
                "Version",
                leading = { IconDisc(Icons.Rounded.Info) },
                trailing = { Text(BuildConfig.VERSION_NAME, color = fox.textSecondary, style = FoxType.label) },
            )
        }
        // With the 12.dp spacedBy gap, the last card ends 24.dp above the bottom clearance: 12.dp
        // from the arrangement plus this spacer.
        Spacer(Modifier.height(12.dp))
    }

    // In this block, editRelay is cleared only in onDismiss. The save handler writes the pref and
    // reconnects but does not touch the flag itself.
    if (editRelay) {
        // A blank entry is stored as the default relay by Prefs; either way the link starts over.
        PromptSheet(
            title = "Relay address",
            initial = relay,
            placeholder = "wss://…",
            action = "Save",
            hint = "Leave blank for the default relay.",
            onConfirm = { Prefs.setRelayUrl(it); RelayClient.reconnect(ctx) },
            onDismiss = { editRelay = false },
        )
    }
    if (editName) {
        // The relay learns the name when the phone says hello, so the link starts over.
        PromptSheet(
            title = "Phone name",
            initial = name,
            placeholder = "Phone",
            action = "Save",
            hint = "The name your computers see.",
            onConfirm = { Prefs.setDeviceName(it); RelayClient.reconnect(ctx) },
            onDismiss = { editName = false },
        )
    }
    // Picking a row writes the mode and closes the sheet in one click. The check mark is compared
    // against the collected theme, so no row is checked when the stored mode is not in Themes,
    // even though the subtitle shows "System" in that case.
    if (themeSheet) {
        FoxSheet(onDismiss = { themeSheet = false }, title = "Theme") {
            Themes.forEach { (mode, label) ->
                ListRow(
                    label,
                    trailing = {
                        if (mode == theme) Icon(Icons.Rounded.Check, null, Modifier.padding(start = 8.dp), tint = fox.accent)
                    },
                    onClick = { Prefs.setTheme(mode); themeSheet = false },
                )
            }
        }
    }
}

// A settings row with a switch; the whole row toggles it.
@Composable
private fun ToggleRow(icon: ImageVector, title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The Switch has onCheckedChange set to null, so the row's click is the only input. onChange
    // receives the negation of checked as it was passed in: a row shown on passes false. The
    // switch flips only once the caller passes the new value back in.
    ListRow(
        title,
        leading = { IconDisc(icon) },
        trailing = {
            Switch(
                checked,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(checkedTrackColor = fox.accent),
            )
        },
        onClick = { onChange(!checked) },
    )
}
