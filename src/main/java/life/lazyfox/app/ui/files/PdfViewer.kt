/*
 * Shows a downloaded PDF as a horizontal pager of rendered pages. PdfViewer fetches the file
 * through FileCache while tracking download progress, opens it on Dispatchers.IO, and holds the
 * open document in state until it is replaced or the viewer leaves composition, when it is closed
 * on Repo.scope. Each pager page asks the document for a bitmap twice the screen width and shows a
 * white sheet with a spinner until the bitmap arrives. Zoom states sit in one map shared by all
 * pages and are pruned to the settled page each time the pager settles.
 */
package life.lazyfox.app.ui.files

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.lazyfox.app.data.FileCache
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** Page-based PDF viewer. */
@Composable
fun PdfViewer(f: HostFile, onBack: () -> Unit) {
    // State is keyed on f, so opening another file starts from a clean state.
    var doc by remember(f) { mutableStateOf<PdfDoc?>(null) }
    var err by remember(f) { mutableStateOf<String?>(null) }
    var progress by remember(f) { mutableFloatStateOf(0f) }
    // The error screen's action increments this counter, which reruns the loading effect as a
    // retry.
    var reload by remember(f) { mutableIntStateOf(0) }
    var currentPage by remember(f) { mutableIntStateOf(0) }

    // Runs for a new file or a retry; err is cleared first so the error view gives way to the
    // loading view.
    LaunchedEffect(f, reload) {
        err = null
        try {
            // Progress is the downloaded share, e.g. 512 of 2048 bytes gives 0.25; an unknown
            // total (t of zero or less) gives 0.
            val local = FileCache.fetch(f) { d, t ->
                progress = if (t > 0) d.toFloat() / t else 0f
            }
            // Opening runs on Dispatchers.IO so the file work stays off the main thread.
            doc = withContext(Dispatchers.IO) { openPdf(local) }
        } catch (e: RelayException) {
            // Relay failures are shown in the repository's friendly wording for their reason.
            err = Repo.friendly(e.reason)
        } catch (e: SecurityException) {
            // Raised for password-protected files.
            err = "This PDF is password-protected. Open it with another app from the menu."
        } catch (e: Exception) {
            // Any other failure shows its message, or "damaged file" when the exception has none.
            err = "This PDF cannot be read on the phone (${e.message ?: "damaged file"})." +
                " Try another app from the menu."
        }
    }
    // Keyed on doc: when doc is replaced or the viewer leaves composition, the document this
    // effect captured is closed.
    DisposableEffect(doc) {
        // Captured now so onDispose closes the document this effect was created for, not whatever
        // doc holds later.
        val current = doc
        onDispose { current?.let(::closePdf) }
    }
    // The local copy allows smart casts below, which the delegated state property does not.
    val d = doc

    ViewerScaffold(
        title = f.name,
        subtitle = listOfNotNull(formatSize(f.size), d?.let { "Page ${currentPage + 1} of ${it.pages}" } ?: "PDF document")
            .joinToString(" · "),
        file = f,
        onBack = onBack,
    ) {
        when {
            err != null -> ViewerError("Cannot show this PDF", err!!, onAction = { reload++ })
            // The label stays empty until the first progress report arrives.
            d == null -> ViewerLoading(
                if (progress > 0f) "Downloading… ${(progress * 100).toInt()}%" else "",
                progress,
            )
            (d.pages == 0) -> ViewerError("Empty PDF", "This document has no pages.")
            else -> {
                val pagerState = rememberPagerState(pageCount = { d.pages })
                // Mirrors the pager's page into currentPage so the subtitle, outside the pager,
                // can show "Page n of m".
                LaunchedEffect(pagerState.currentPage) { currentPage = pagerState.currentPage }
                // Drop zoom levels of every page except the settled one.
                val zooms = remember(d) { HashMap<Int, ZoomState>() }
                // Each time the pager settles, entries for every other page are removed, so a page
                // composed afresh later gets a new ZoomState.
                LaunchedEffect(pagerState.settledPage) {
                    val keep = pagerState.settledPage
                    // The keys are copied with toList before removal so the map is not changed
                    // while being iterated.
                    zooms.keys.toList().forEach { if (it != keep) zooms.remove(it) }
                }
                // The render width is twice the screen width in pixels, e.g. 411dp at density
                // 2.625 is 1079px, so pages render at 2158px.
                val widthPx = with(LocalDensity.current) {
                    LocalConfiguration.current.screenWidthDp.dp.roundToPx()
                } * 2

                // One page on each side of the visible one stays composed, so neighbours start
                // rendering before they are swiped to.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    pageSpacing = 16.dp,
                ) { index ->
                    PdfPage(d, widthPx, zooms, index)
                }
                Text(
                    "${pagerState.currentPage + 1} / ${d.pages}",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 18.dp)
                        .clip(CircleShape)
                        .background(fox.surfaceHigh.copy(alpha = 0.92f))
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = fox.text,
                    style = FoxType.labelBold,
                )
            }
        }
    }
}

/** Opens [file] for page rendering; PdfRenderer throws SecurityException for password-protected files. */
private fun openPdf(file: File): PdfDoc = PdfDoc(file)

/** Closes [doc] from onDispose, which cannot suspend. */
private fun closePdf(doc: PdfDoc) {
    // Repo.scope outlives the composable, so closing can still run after disposal.
    Repo.scope.launch { doc.close() }
}

/** One page of the pager: rendered on demand, zoomable, with its zoom kept in [zooms]. */
@Composable
private fun PdfPage(doc: PdfDoc, width: Int, zooms: HashMap<Int, ZoomState>, index: Int) {
    // Zoom state is kept per page so it survives the page leaving the pager.
    val zoom = remember(index) { zooms.getOrPut(index) { ZoomState(6f) } }
    // Keyed on doc and index so a new document or page starts with no bitmap and no failure.
    var bitmap by remember(doc, index) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(doc, index) { mutableStateOf(false) }
    // The render runs once per document and page.
    LaunchedEffect(doc, index) {
        loadPdfPage(doc, index, width, { bitmap = it }, { failed = true })
    }
    val page = bitmap
    // A failed page shows an error instead of the zoomable picture.
    if (failed) {
        ViewerError("Cannot show this page", "Page ${index + 1} could not be drawn on the phone.")
        return
    }
    Zoomable(zoom, Modifier.fillMaxSize()) {
        PdfPagePicture(page, index, doc) { failed = true }
    }
}

/**
 * Hands the render result to the callbacks; a null from doc.page counts as a failure.
 */
private suspend fun loadPdfPage(doc: PdfDoc, index: Int, width: Int, onBitmap: (Bitmap) -> Unit, onFail: () -> Unit) {
    val bmp = doc.page(index, width)
    if (bmp != null) onBitmap(bmp) else onFail()
}

/** A white sheet in the page's proportions; a spinner until [page] is rendered, then the picture.
 *  [onFail] is for a picture that cannot be drawn; a rendered bitmap always can. */
@Composable
private fun PdfPagePicture(page: Bitmap?, index: Int, doc: PdfDoc, onFail: () -> Unit) {
    // Pages not rendered yet have no known ratio, so they take A4/Letter-like proportions.
    val ratio = page?.let { it.width.toFloat() / it.height } ?: doc.ratios[index] ?: 0.75f
    // The ratio comes from the rendered bitmap (e.g. 1200x1600 gives 0.75), else from doc.ratios
    // for this page, else 0.75.
    Box(
        Modifier.fillMaxWidth().aspectRatio(ratio).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        if (page == null) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Color.Gray, strokeWidth = 2.5.dp)
        } else {
            // Fit keeps the page's proportions inside the sheet.
            Image(page.asImageBitmap(), "Page ${index + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}
