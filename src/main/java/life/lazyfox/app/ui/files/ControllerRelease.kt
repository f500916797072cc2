/*
 * Tears down media playback when a Compose disposable effect leaves: the shared controller is
 * stopped and emptied, its connection future released, the state reset to null, and the playback
 * service stopped.
 */
package life.lazyfox.app.ui.files

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import life.lazyfox.app.media.PlaybackService

/**
 * Stops and clears the session [MediaController], releases it and stops
 * the [PlaybackService].
 */
private class ControllerRelease(
    private val future: ListenableFuture<MediaController>,
    private val ctx: Context,
    private val controllerState: MutableState<MediaController?>,
) : DisposableEffectResult {
    override fun dispose() {
        controllerState.value?.apply {
            stop()
            clearMediaItems()
        }
        MediaController.releaseFuture(future)
        // Resetting the state after release means readers of it no longer see the released
        // controller.
        controllerState.value = null
        ctx.stopService(Intent(ctx, PlaybackService::class.java))
    }
}
