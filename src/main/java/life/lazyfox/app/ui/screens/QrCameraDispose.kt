package life.lazyfox.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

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
