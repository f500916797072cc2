package life.lazyfox.app.ui.files

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

internal class PdfPageContent(
    private val doc: PdfDoc,
    private val width: Int,
    private val zooms: HashMap<Int, ZoomState>,
) {
    val content: @Composable PagerScope.(Int) -> Unit = { index ->
        // Zoom state is kept per page so it survives the page leaving the pager.
        val zoom = remember(index) { zooms.getOrPut(index) { ZoomState(6f) } }
        var bitmap by remember(doc, index) { mutableStateOf<Bitmap?>(null) }
        var failed by remember(doc, index) { mutableStateOf(false) }
        LaunchedEffect(doc, index) {
            loadPdfPage(doc, index, width, { bitmap = it }, { failed = true })
        }
        val page = bitmap
        Zoomable(zoom = zoom, modifier = Modifier.fillMaxSize()) {
            // page is null until loading finishes, and a drawing failure sets the same flag as a
            // load failure.
            PdfPagePicture(page, index, doc) { failed = true }
        }
    }
}
