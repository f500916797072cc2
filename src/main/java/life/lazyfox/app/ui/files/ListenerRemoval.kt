/*
 * Detaches a PlayerListener from its MediaController when the owning Compose disposable effect is
 * disposed.
 */
package life.lazyfox.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

private class ListenerRemoval(val controller: MediaController, val listener: PlayerListener) : DisposableEffectResult {
    override fun dispose() { controller.removeListener(listener) }
}
