package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * RowScope receiver: the pill and the visibility button are placed into the caller's Row, side by
 * side.
 */
@Composable
private fun RowScope.BigTitleContent(
    hidden: State<Boolean>,
    switcher: MutableState<Boolean>,
    host: Host,
) {
    // Pill: status dot + host name, taps open the host switcher.
    Row(
        Modifier
            .height(40.dp)
            .clip(CircleShape)
            .background(fox.surface)
            .bounceClick(onClick = { switcher.value = true })
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Green when the host is online, grey otherwise.
        StatusDot(if (host.online) fox.green else fox.grey)
        Spacer(Modifier.width(8.dp))
        // The pill has a fixed 40dp height, so one line keeps long host names from being clipped
        // vertically.
        Text(host.name, color = fox.text, maxLines = 1, style = FoxType.labelBold)
    }
    Spacer(Modifier.width(8.dp))
    // A true hidden.value shows the Visibility icon with the accent tint; a tap writes the inverse
    // to Prefs.showHidden.
    CircleIcon(
        if (hidden.value) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
        onClick = {
            Prefs.showHidden = !hidden.value
            Repo.say(if (!hidden.value) "Showing hidden files" else "Hidden files hidden")
        },
        background = fox.surface,
        tint = if (hidden.value) fox.accent else fox.text,
        description = "Hidden files",
    )
}
