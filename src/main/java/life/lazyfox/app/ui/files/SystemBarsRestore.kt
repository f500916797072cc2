/*
 * Undoes the player's immersive mode on dispose by showing the system bars again and releasing the
 * orientation lock.
 */
package life.lazyfox.app.ui.files

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Restores the system bars and orientation when leaving the player. */
private class SystemBarsRestore(
    private val window: Window?,
    private val on: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Without a window, or when the on flag is false, nothing is restored and the bars and
        // orientation stay as they are.
        if (window == null || !on) return
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
