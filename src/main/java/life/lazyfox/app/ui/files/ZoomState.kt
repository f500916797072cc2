package life.lazyfox.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

// Framework-independent zoom/pan model: the view can move only while zoomed in, and
// never beyond the zoomed overflow.
class ZoomState(val maxScale: Float = 8f) {
  var scale by mutableFloatStateOf(1f)
  var offset by mutableStateOf(Offset.Zero)
  var size by mutableStateOf(IntSize.Zero)

  /**
   * The small margin lets float drift after zooming back out still count as unzoomed.
   */
  val zoomed get() = scale > 1.01f

  fun clamp(o: Offset, s: Float = scale): Offset {
    // Scaled content overflows by size·(s−1), split evenly per side: width 1000 at s=2 allows
    // ±500.
    val mx = size.width * (s - 1f) / 2f
    val my = size.height * (s - 1f) / 2f
    return Offset(o.x.coerceIn(-mx, mx), o.y.coerceIn(-my, my))
  }

  /** Zoom anchored on [centroid] (viewport coords, {0,0} is the top-left), pan applied
   *  after. The offset is relative to the viewport centre. */
  fun transform(centroid: Offset, pan: Offset, zoom: Float) {
    val next = (scale * zoom).coerceIn(1f, maxScale)
    // This is the factor left after clamping, so the anchor holds even at the scale limits.
    val applied = next / scale
    val c = centroid - Offset(size.width / 2f, size.height / 2f)
    // Clamped against the new scale, since the allowed range grows and shrinks with it.
    offset = clamp(offset * applied + c * (1f - applied) + pan, next)
    scale = next
  }

  fun reset() { scale = 1f; offset = Offset.Zero }
}
