/*
 * Draws the tap-through controls layered over a media player from a PlayerUi snapshot and a
 * progress fraction supplied by the caller. The two seek buttons call the MediaController
 * directly, while play/pause goes through the caller's toggle. The slider splits seeking into two
 * steps: each drag step writes its value into the shared seeking state, and the finished gesture
 * is passed to seekTo. The fs state is both read and flipped here, so the fullscreen button also
 * changes the bottom bar's insets.
 */
package life.lazyfox.app.ui.files

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import life.lazyfox.app.ui.theme.FoxType

/** Player overlay: seek and play/pause buttons in the centre, progress bar and fullscreen toggle at the bottom. */
@Composable
internal fun MediaViewerControls(
    scope: AnimatedVisibilityScope,
    controller: MediaController?,
    ui: PlayerUi,
    toggle: () -> Unit,
    fs: MutableState<Boolean>,
    fraction: Float,
    seekTo: (Float) -> Unit,
    seeking: MutableState<Float>,
) {
    // The three gradient colours are spaced evenly, so the top half stays clear and the lower half
    // darkens to 72% black, keeping the white labels readable.
    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.72f)))), contentAlignment = Alignment.TopStart) {
        Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundControl(Icons.Rounded.Replay10, "Back 10 seconds", 48.dp, Color.Black.copy(alpha = 0.45f), Color.White) { controller?.seekBack() }
            // While buffering, a spacer of the same 68dp size stands in for the main button, so
            // the seek buttons keep their positions.
            if (ui.buffering) {
                Spacer(Modifier.size(68.dp))
            } else {
                // For the icon, ended takes precedence over playing.
                RoundControl(if (ui.ended) Icons.Rounded.Replay else if (ui.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (ui.playing) "Pause" else "Play", 68.dp, Color.White, Color.Black, toggle)
            }
            RoundControl(Icons.Rounded.Forward10, "Forward 10 seconds", 48.dp, Color.Black.copy(alpha = 0.45f), Color.White) { controller?.seekForward() }
        }
        // Navigation-bar padding is applied only in fullscreen, which lifts the bar clear of the
        // system navigation bar.
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().then(if (fs.value) Modifier.navigationBarsPadding() else Modifier).padding(start = 16.dp, end = 8.dp, bottom = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The elapsed label is derived from fraction rather than read from the controller:
                // with duration 120000 and fraction 0.25, clock receives 30000.
                Text(clock((ui.duration * fraction).toLong()), modifier = Modifier.width(48.dp), color = Color.White, style = FoxType.caption)
                // Buffered progress is guarded against a zero duration, which would otherwise
                // divide by zero. For example, buffered 60000 of duration 120000 gives 0.5. The
                // slider stays disabled until a duration is known.
                FoxSlider(fraction, onValueChange = { seeking.value = it }, onValueChangeFinished = seekTo, modifier = Modifier.weight(1f), buffered = if (ui.duration > 0) ui.buffered.toFloat() / ui.duration else 0f, enabled = ui.duration > 0, inactiveColor = Color.White.copy(alpha = 0.25f), activeColor = Color.White)
                Text(clock(ui.duration), modifier = Modifier.width(48.dp), color = Color.White, style = FoxType.caption, textAlign = TextAlign.End)
                // Flipping fs recomposes this overlay with the other icon and with the
                // navigation-bar padding toggled.
                RoundControl(if (fs.value) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen, "Full screen", 44.dp, Color.Transparent, Color.White) { fs.value = !fs.value }
            }
        }
    }
}
