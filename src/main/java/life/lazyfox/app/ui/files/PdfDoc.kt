package life.lazyfox.app.ui.files

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the open PdfRenderer so page views can request renders on demand instead of
// keeping every page's bitmap alive. The renderer + its ParcelFileDescriptor stay open
// for the document's lifetime; close() is the only cleanup.
class PdfDoc(file: File) {
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // A file the renderer refuses closes its descriptor before the error goes on.
    private val renderer = runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow()
    /**
     * Serialises renders and guards kept and closed; PdfRenderer allows only one open page at a
     * time.
     */
    private val lock = Mutex()
    /** Last rendered bitmaps, LRU-evicted, so scrubbing back doesn't re-render. */
    private val kept = LinkedHashMap<Int, Bitmap>(8, 0.75f, true)
    private var closed = false
    val pages = renderer.pageCount
    val ratios = HashMap<Int, Float>()

    /** Renders page [index] to a bitmap [width] px wide (clamped to 600–2400). */
    suspend fun page(index: Int, width: Int): Bitmap? = lock.withLock {
        // After close() the renderer is unusable, so callers get null instead.
        if (closed) return@withLock null
        // The map is access-ordered, so this hit also marks the page most recently used.
        kept[index]?.let { return@withLock it }
        val bmp = withContext(Dispatchers.IO) {
            runCatching {
                renderer.openPage(index).use { p ->
                    val w = width.coerceIn(600, 2400)
                    // Keeps the page's aspect: a 612×792 page at w=1200 gives 1552. The minimum of
                    // 1 keeps createBitmap off zero.
                    val h = (w.toFloat() * p.height / p.width).toInt().coerceAtLeast(1)
                    ratios[index] = p.width.toFloat() / p.height
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                        // Unpainted page areas would otherwise stay transparent.
                        eraseColor(0xFFFFFFFF.toInt())
                        p.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }.getOrNull()
        }
        if (bmp != null) {
            kept[index] = bmp
            // The first key is the least recently used, so at most 4 bitmaps stay cached.
            while (kept.size > 4) kept.remove(kept.keys.first())
        }
        bmp
    }

    suspend fun close() = lock.withLock {
        closed = true
        kept.clear()
        // The renderer closes before its descriptor. Each close is wrapped so one failure doesn't
        // skip the other.
        runCatching { renderer.close() }
        runCatching { fd.close() }
    }
}
