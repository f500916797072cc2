package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.theme.fox

/** The computer glyph with a green/grey online status dot. */
@Composable
internal fun ComputerIcon(host: Host) {
    Box {
        IconDisc(Icons.Rounded.Computer)
        // The 14dp surface-coloured disc behind the 9dp dot leaves a 2.5dp ring on each side,
        // setting the dot apart from the glyph it overlaps.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(14.dp)
                .clip(CircleShape)
                .background(fox.surface),
            contentAlignment = Alignment.Center,
        ) {
            // Green only while the host reports online; any other state shows grey.
            StatusDot(if (host.online) fox.green else fox.grey, size = 9.dp)
        }
    }
}
