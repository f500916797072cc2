/*
 * Unregisters a lifecycle event observer from its Lifecycle when the owning Compose disposable
 * effect is disposed.
 */
package life.lazyfox.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverRemoval(val lifecycle: Lifecycle, val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
