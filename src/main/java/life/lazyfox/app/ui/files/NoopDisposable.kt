package life.lazyfox.app.ui.files

import androidx.compose.runtime.DisposableEffectResult

/** A disposable that does nothing. */
private class NoopDisposable : DisposableEffectResult {
    /**
     * Used when an effect has nothing to undo but must return a disposable.
     */
    override fun dispose() {}
}
