/*
 * Draws a seek bar as stacked 4dp tracks (the full inactive track, the buffered share at 30%
 * alpha, then the progress) with a 14dp thumb, and turns taps and horizontal drags into fractions
 * of the measured width. A drag reports each position to the change callback and reports the last
 * one to finish when it ends or is cancelled. A tap reports only to finish. When disabled, no
 * pointer input is attached and the progress and thumb take the inactive color.
 */
package life.lazyfox.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import life.lazyfox.app.ui.theme.fox

/**
 * A thin seek bar with the buffered share drawn under the progress. [onValueChange] follows the
 * finger; [onValueChangeFinished] gets the final fraction once, when the finger lifts or a tap lands.
 */
@Composable
fun FoxSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (Float) -> Unit,
    modifier: Modifier = Modifier,
    buffered: Float = 0f,
    enabled: Boolean = true,
    height: Dp = 32.dp,
    activeColor: Color = fox.accent,
    inactiveColor: Color = fox.surfaceHigh,
) {
    // Starts at 1 and is kept at least 1, so at() never divides by zero before the first
    // measurement or when the bar is zero wide.
    var width by remember { mutableIntStateOf(1) }
    // Holds the latest drag fraction, because onDragEnd and onDragCancel get no position and must
    // report this value. Each drag start overwrites it.
    var last by remember { mutableFloatStateOf(value) }
    // The pointerInput blocks are keyed on Unit and never restart, so without these their lambdas
    // would keep calling the callbacks from the first composition.
    val change by rememberUpdatedState(onValueChange)
    val finish by rememberUpdatedState(onValueChangeFinished)
    // With width 200, x 50 gives 0.25, x -10 gives 0 and x 260 gives 1.
    fun at(x: Float) = (x / width).coerceIn(0f, 1f)
    // A value outside 0..1 would overrun the track and push the thumb off the bar.
    val v = value.coerceIn(0f, 1f)
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .then(
                if (!enabled) Modifier
                else Modifier
                    .pointerInput(Unit) { detectTapGestures { o -> finish(at(o.x)) } }
                    .pointerInput(Unit) {
                        // Drag start reports the touched point at once, so the value jumps to the
                        // finger before any movement.
                        detectHorizontalDragGestures(
                            onDragStart = { o -> last = at(o.x); change(last) },
                            onDragEnd = { finish(last) },
                            onDragCancel = { finish(last) },
                        ) { c, _ -> last = at(c.position.x); change(last) }
                    },
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Later boxes draw on top, and CenterStart alignment makes the buffered and progress bars
        // grow from the left edge.
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(inactiveColor))
        Box(Modifier.fillMaxWidth(buffered.coerceIn(0f, 1f)).height(4.dp).clip(CircleShape).background(activeColor.copy(alpha = 0.3f)))
        Box(Modifier.fillMaxWidth(v).height(4.dp).clip(CircleShape).background(if (enabled) activeColor else inactiveColor))
        // The thumb is centred on the current fraction.
        Box(
            Modifier
                .offset { IntOffset((v * width - 7.dp.toPx()).roundToInt(), 0) }
                .size(14.dp)
                .clip(CircleShape)
                .background(if (enabled) activeColor else inactiveColor),
        )
    }
}
