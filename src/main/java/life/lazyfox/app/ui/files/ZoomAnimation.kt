package life.lazyfox.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/** Animated zoom toggle anchored on the ZoomState's own viewport size. Toggles between
 *  1x and 2.5x around the tap point [pos], clamping the zoomed-in end offset. */
internal suspend fun animateZoom(state: ZoomState, pos: Offset) {
    val from = state.scale; val to = if (state.zoomed) 1f else 2.5f
    val startOffset = state.offset
    val c = pos - Offset(state.size.width / 2f, state.size.height / 2f)
    // Offset c*(1-to) keeps the tapped point fixed: a tap 100px right of centre at 2.5x gives
    // offset -150px, then clamped.
    val endOffset = if (to == 1f) Offset.Zero else state.clamp(c * (1f - to), to)
    // Scale and offset interpolate from values captured before the animation, not live ones.
    Animatable(0f).animateTo(1f, spring(dampingRatio = 0.9f, stiffness = 400f)) {
        state.scale = from + (to - from) * value
        state.offset = startOffset + (endOffset - startOffset) * value
    }
}
