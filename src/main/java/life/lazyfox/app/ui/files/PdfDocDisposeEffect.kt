package life.lazyfox.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo

class PdfDocDisposeEffect(
    private val doc: PdfDoc?,
) : DisposableEffectResult {
    override fun dispose() {
        if (doc != null) {
            // Launching means dispose returns without waiting for the release to finish.
            Repo.scope.launch { releasePdfDoc(doc) }
        }
    }
}
