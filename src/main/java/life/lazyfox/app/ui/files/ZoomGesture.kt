package life.lazyfox.app.ui.files

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/** Two-finger pinch + (when zoomed) one-finger pan, applied directly to [state]. Only
 *  gesture events owned by the multitouch gesture (pointer count > 1, or a zoomed pan)
 *  are consumed, so a single-finger swipe on an unzoomed image still reaches the pager.
 *  Once all pointers are up, a scale barely above 1x snaps back via [ZoomState.reset]. */
internal suspend fun AwaitPointerEventScope.handleZoomGesture(
    state: ZoomState,
) {
    // The down may already be consumed by the pager, so it is not required to be unconsumed.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pointers = event.changes.count { it.pressed }
        // One finger on an unzoomed image is left unconsumed so the pager can swipe.
        if (pointers > 1 || (pointers == 1 && state.zoomed)) {
            val centroid = event.calculateCentroid(useCurrent = true)
            state.transform(centroid, event.calculatePan(), event.calculateZoom())
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
    // A pinch ending below 1.02x is treated as unzoomed.
    if (state.scale < 1.02f) state.reset()
}
