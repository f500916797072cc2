package life.lazyfox.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Shake: jump to 1, then spring back to 0. */
internal suspend fun pairShake(shake: Animatable<Float, AnimationVector1D>) {
    // Jumping to 1 first makes every shake start at full offset; low damping then overshoots 0
    // repeatedly.
    shake.snapTo(1f); shake.animateTo(0f, spring(dampingRatio = 0.22f, stiffness = 900f))
}
