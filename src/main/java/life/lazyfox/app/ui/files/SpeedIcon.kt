/*
 * Draws a small accent-tinted play arrow beside a speed preset when that preset equals the current
 * playback speed.
 */
package life.lazyfox.app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.theme.fox

/** A play arrow shown next to whichever preset speed is selected. */
@Composable
private fun RowScope.SpeedIcon(ui: PlayerUi, speed: Float) {
    // This is an exact float comparison, so it matches only when ui.speed holds the very same
    // preset value, such as 1.5f against 1.5f.
    if (ui.speed == speed) {
        Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp), tint = fox.accent)
    }
}
