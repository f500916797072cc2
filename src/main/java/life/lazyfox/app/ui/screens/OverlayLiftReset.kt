package life.lazyfox.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.files.overlayLift

class OverlayLiftReset : DisposableEffectResult {
    /**
     * Leaving composition always puts overlayLift back to zero.
     */
    override fun dispose() {
        overlayLift = 0.dp
    }
}
