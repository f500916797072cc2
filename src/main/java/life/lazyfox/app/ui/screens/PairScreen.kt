package life.lazyfox.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

// PLACEHOLDER: Devices tab, pairing and onboarding
@Composable
fun PairScreen(code: String?) {
}

/** Shake: jump to 1, then spring back to 0. */
internal suspend fun pairShake(shake: Animatable<Float, AnimationVector1D>) {
    // Jumping to 1 first makes every shake start at full offset; low damping then overshoots 0
    // repeatedly.
    shake.snapTo(1f); shake.animateTo(0f, spring(dampingRatio = 0.22f, stiffness = 900f))
}

/**
 * Unbind all use cases and shut down the executor on dispose.
 */
private class QrCameraDispose(
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        // element is null when no provider was obtained; a failing unbind is swallowed so shutdown
        // still runs.
        runCatching { provider.element?.unbindAll() }
        executor.shutdown()
    }
}
