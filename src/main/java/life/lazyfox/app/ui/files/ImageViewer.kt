/*
 * Shows image and SVG files from a host on the phone. ImagePagerViewer pages through distinct
 * paths, and each ImagePage stats its file through Repo, refuses it above a byte cap, fetches it
 * through FileCache with progress, decodes it off the main thread with decodeImage, and draws it
 * inside Zoomable. Zoomable applies one scale and offset, taken from a ZoomState, to whatever
 * content it wraps. SvgViewer reads a whole SVG, rewrites its root tag with fittedSvg, and loads
 * it into a WebView built by sealedWebView. Both viewers rerun their load when the error screen's
 * action bumps an attempt counter.
 */
package life.lazyfox.app.ui.files

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.lazyfox.app.data.FileCache
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Byte cap on the stat size reported for a photo; ImagePage checks it before any bytes are
 * fetched, so an oversized file costs only one stat call.
 */
private const val IMAGE_MAX = 100_663_296L

/**
 * Wraps content in a clipped box whose size is written to state.size on each layout change; taps
 * and double taps are read in one pointerInput and the zoom gesture loop in another, so the two
 * detectors run side by side on the same pointer stream, and both restart if state changes.
 */
@Composable
fun Zoomable(
    state: ZoomState,
    modifier: Modifier = Modifier,
    onTap: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { state.size = it }
            .pointerInput(state) {
                // A double tap launches animateZoom at the tap position in the composition's
                // coroutine scope, because the gesture callback itself cannot suspend for the
                // animation.
                detectTapGestures(
                    onDoubleTap = { p ->
                        scope.launch { animateZoom(state, p) }
                    },
                    onTap = { onTap?.invoke() },
                )
            }
            .pointerInput(state) {
                // awaitEachGesture calls handleZoomGesture once per gesture, from the first down
                // until every pointer lifts.
                awaitEachGesture { handleZoomGesture(state) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The affine in one place, so every kind of content shares it.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // graphicsLayer applies scale and offset at draw time, so zooming and panning
                    // never remeasure or relayout the content.
                    scaleX = state.scale
                    scaleY = state.scale
                    translationX = state.offset.x
                    translationY = state.offset.y
                },
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}

/** Decodes with the platform decoder on API 28+, so animated images stay
    animated; older phones get a sampled bitmap. Returns null on failure. */
fun decodeImage(file: File, maxDim: Int = 1800): Drawable? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
            // Never allocate far more pixels than maxDim needs.
            var sample = 1
            // Doubles the sample until both sides fit within twice maxDim; with maxDim 1800, a
            // 5000 x 3000 image stops at sample 2 and decodes at 2500 x 1500.
            while (info.size.width / sample > maxDim * 2 || info.size.height / sample > maxDim * 2) sample *= 2
            decoder.setTargetSampleSize(sample)
            // Requests a software bitmap rather than a hardware one, so the pixels live in
            // ordinary memory.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // Below API 28 the result is a plain BitmapDrawable, so animated formats show a still
        // frame; runCatching turns any decode exception into null.
        decodeSampled(file, maxDim)?.let { BitmapDrawable(null, it) }
    }
}.getOrNull()

/** Decodes a bitmap at a power-of-two sample size, halving until both sides fit within twice
    [maxDim]. Returns null when the file is not an image. */
private fun decodeSampled(file: File, maxDim: Int): Bitmap? {
    // The first pass with inJustDecodeBounds only reads the header into outWidth and outHeight and
    // allocates no pixels; a non-image leaves them non-positive, hence the null return.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (bounds.outWidth / sample > maxDim * 2 || bounds.outHeight / sample > maxDim * 2) sample *= 2
    // The second pass decodes at the chosen power-of-two inSampleSize, and BitmapFactory can still
    // return null here.
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}

/** A swipeable viewer over a list of image paths, starting at [initial]. */
@Composable
fun ImagePagerViewer(
    hostId: String,
    all: List<String>,
    initial: String,
    onBack: () -> Unit,
) {
    // Duplicates are removed because each path is also the pager key, and HorizontalPager keys
    // must be unique.
    val paths = remember(all) { all.distinct() }
    // indexOf gives -1 when initial is not in the list, so the viewer then opens at the first
    // page.
    val startPage = paths.indexOf(initial).coerceAtLeast(0)
    val pager = rememberPagerState(initialPage = startPage) { paths.size }
    // stat results by path, so the subtitle can name a photo's size once
    // its page has fetched it.
    val files = remember { mutableStateMapOf<String, HostFile>() }
    // Zoom state per page index.
    val zooms = remember { HashMap<Int, ZoomState>() }
    val current = paths[pager.currentPage.coerceIn(0, paths.lastIndex)]
    val f = files[current]
    // chrome flips on each tap of the image; it is passed to ViewerScaffold and also hides the
    // page counter below.
    var chrome by remember { mutableStateOf(true) }
    // Swiping settles a page; whatever was zoomed on the previous one is
    // no longer where the user is looking.
    LaunchedEffect(pager.settledPage) {
        // Every page except the settled one is reset, so returning to a page shows it unzoomed.
        zooms.forEach { (page, z) -> if (page != pager.settledPage) z.reset() }
    }
    // The subtitle is the formatted size, once that page has fetched it, followed by the position,
    // such as "3 of 10"; a single path shows "Image" instead of a position.
    ViewerScaffold(
        title = current.substringAfterLast('/'),
        subtitle = listOfNotNull(
            f?.let { formatSize(it.size) },
            if (paths.size > 1) "${pager.currentPage + 1} of ${paths.size}" else "Image",
        ).joinToString(" · "),
        file = f,
        onBack = onBack,
        chrome = chrome,
    ) {
        // Each page takes its ZoomState from zooms, creating one on first visit, so the reset
        // effect above can reach every page's zoom by index.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            pageSpacing = 16.dp,
            key = { paths[it] },
        ) { page ->
            val zoom = remember(page) { zooms.getOrPut(page) { ZoomState() } }
            // onFile is rebuilt when paths or page change, so a loaded file is always stored under this
            // page's current path.
            ImagePage(
                hostId = hostId,
                path = paths[page],
                zoom = zoom,
                onTap = remember { { chrome = !chrome } },
                onFile = remember(paths, page) { { f -> files[paths[page]] = f } },
            )
        }
        // The counter shows only with more than one path and while chrome is on.
        if (paths.size > 1 && chrome) {
            Text(
                "${pager.currentPage + 1} / ${paths.size}",
                Modifier
                    .align(Alignment.BottomCenter).padding(bottom = 18.dp)
                    .clip(CircleShape).background(fox.surfaceHigh.copy(alpha = 0.92f))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = fox.text,
                style = FoxType.labelBold,
            )
        }
    }
}

@Composable
private fun ImagePage(
    hostId: String,
    path: String,
    zoom: ZoomState,
    onTap: () -> Unit,
    onFile: (HostFile) -> Unit,
) {
    // All per-page state is keyed on path, so a page given a new path starts blank.
    var drawable by remember(path) { mutableStateOf<Drawable?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    var progress by remember(path) { mutableFloatStateOf(0f) }
    var attempt by remember(path) { mutableIntStateOf(0) }
    // Rerunning on attempt makes the retry action re-stat and re-fetch; clearing error first
    // brings back the loading view unless a drawable is already held.
    LaunchedEffect(path, attempt) {
        error = null
        try {
            // The stat result's path is replaced with the requested path before wrapping, and
            // onFile publishes the file so the pager's subtitle can show its size.
            val f = HostFile(hostId, Repo.fsStat(hostId, path).let { st -> st.copy(path = path) })
            onFile(f)
            // Size refusal happens before the bytes are fetched.
            if (f.size > IMAGE_MAX) {
                error = "This picture is ${formatSize(f.size)} — too large to show here. Save it to the phone instead."
                return@LaunchedEffect
            }
            // Progress is received bytes over total, and a total of zero or less leaves it at 0
            // rather than dividing; 512 of 2048 gives 0.25, shown as 25%.
            val local = FileCache.fetch(f) { d, t -> progress = if (t > 0) d.toFloat() / t else 0f }
            // Decoding runs on the Default dispatcher, keeping large images off the main thread.
            val d = withContext(Dispatchers.Default) { decodeImage(local) }
            if (d == null) error = "This picture cannot be decoded on the phone."
            else drawable = d
        } catch (e: RelayException) {
            // Only RelayException becomes a message here, through Repo.friendly.
            error = Repo.friendly(e.reason)
        }
    }
    val d = drawable
    val e = error
    // A loaded drawable wins over an error; with neither, the loading view shows a percentage only
    // once progress has moved above zero.
    when {
        d != null -> {
            Zoomable(zoom, Modifier.fillMaxSize(), onTap) {
                // BitmapDrawables render through Image(); everything else
                // (animated via AnimatedImageDrawable, for one) keeps its
                // platform renderer.
                if (d is BitmapDrawable && d.bitmap != null) {
                    Image(
                        bitmap = d.bitmap.asImageBitmap(),
                        contentDescription = path.substringAfterLast('/'),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Other drawables go into a FIT_CENTER ImageView that the factory creates once
                    // for this view.
                    AndroidView(
                        factory = { ctx ->
                            ImageView(ctx).apply {
                                scaleType = ImageView.ScaleType.FIT_CENTER
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { v ->
                            if (v.drawable != d) {
                                // The comparison above means the drawable is set and started only
                                // when d changes, not on every recomposition.
                                v.setImageDrawable(d)
                                // AnimatedImageDrawable does not play on its own.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && d is AnimatedImageDrawable) d.start()
                            }
                        },
                    )
                }
            }
        }
        // The error action bumps attempt, which restarts the load effect.
        e != null -> ViewerError("Cannot show this picture", e, onAction = { attempt++ })
        else -> ViewerLoading(
            text = if (progress > 0f) "${(progress * 100).toInt()}%" else "",
            progress = progress,
        )
    }
}

/** A WebView with network loads blocked and no file or content access.
    Links are never followed, and every request other than data: and
    about: gets an empty 403 response. */
@SuppressLint("SetJavaScriptEnabled")
fun sealedWebView(ctx: Context, javaScript: Boolean = false, transparent: Boolean = true): WebView = WebView(ctx).apply {
    // Turns off network loads, file and content access, extra windows and geolocation, and keeps
    // pinch zoom without on-screen buttons; a wide viewport with overview mode lets a page wider
    // than the view start zoomed out to fit.
    settings.apply {
        this.javaScriptEnabled = javaScript
        blockNetworkLoads = true
        allowFileAccess = false
        allowContentAccess = false
        builtInZoomControls = true
        displayZoomControls = false
        loadWithOverviewMode = true
        useWideViewPort = true
        setSupportMultipleWindows(false)
        setGeolocationEnabled(false)
    }
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
    )
    // Colour 0 is fully transparent, so whatever is behind the view shows through.
    if (transparent) setBackgroundColor(0)
    webViewClient = object : WebViewClient() {
        // Returning true cancels every navigation, so links inside the content go nowhere.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            // data: URIs and about: pages stay local; everything else is blocked.
            if (request.url.scheme == "data" || request.url.scheme == "about") {
                // Returning null lets the WebView load data: and about: itself; any other scheme
                // gets the empty 403 response instead of reaching the network.
                null
            } else {
                WebResourceResponse(
                    "text/plain", "utf-8", 403, "Blocked", emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
    }
}

/** An SVG with width and height but no viewBox renders at its raw pixel
    size and cannot be scaled; giving it a viewBox of that size lets the
    page's CSS fit it to the viewport. */
private val svgTag = Regex("<svg\\b[^>]*>", RegexOption.IGNORE_CASE)
/**
 * Matches a numeric width or height with an optional px suffix, so width='120px' captures 120; a
 * value such as 100% does not match, and fittedSvg then leaves the tag without a viewBox.
 */
private val svgSize = Regex("\\b(width|height)\\s*=\\s*[\"']\\s*([0-9.]+)(px)?\\s*[\"']", RegexOption.IGNORE_CASE)

private fun fittedSvg(source: String): String {
    // Without an svg tag the source is returned unchanged.
    val tag = svgTag.find(source) ?: return source
    // Everything before the <svg> tag (prologue, doctype, comments) is dropped.
    val body = source.substring(tag.range.first)
    // A tag that already has a viewBox only loses what came before it.
    if (tag.value.contains("viewBox", ignoreCase = true)) return body
    // Attribute names are lowercased, so WIDTH and width map to the same key.
    val a = svgSize.findAll(tag.value).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
    val w = a["width"] ?: return body
    val h = a["height"] ?: return body
    val open = tag.value.dropLast(1).trimEnd('/')
    // Rebuilds the tag without its closing '>' and appends the viewBox, so <svg width='120'
    // height='80'> becomes <svg width='120' height='80' viewBox="0 0 120 80"> followed by the rest
    // of the body.
    return open + " viewBox=\"0 0 " + w + " " + h + "\">" + body.substring(tag.value.length)
}

@Composable
fun SvgViewer(f: HostFile, onBack: () -> Unit, onMode: (String) -> Unit) {
    var svg by remember(f) { mutableStateOf<String?>(null) }
    var error by remember(f) { mutableStateOf<String?>(null) }
    var attempt by remember(f) { mutableIntStateOf(0) }
    LaunchedEffect(f, attempt) {
        error = null
        // Files above the byte cap are refused from the stat size before any read, and readWhole
        // is given the same cap.
        if (f.size > 8_388_608) {
            error = "This drawing is ${formatSize(f.size)} — too large to render here."
            return@LaunchedEffect
        }
        try {
            svg = String(readWhole(f, 8_388_608L), Charsets.UTF_8)
        } catch (e: RelayException) {
            error = Repo.friendly(e.reason)
        }
    }
    // light is read during composition so the update block can pick a matching page background.
    val light = !fox.isDark
    ViewerScaffold(
        title = f.name, subtitle = fileSubtitle(f), file = f, onBack = onBack,
        menu = { close ->
            SheetAction(Icons.Rounded.Code, "View source", {
                // Closes the sheet, then passes "text" to onMode.
                close(); onMode("text")
            })
        },
    ) {
        val s = svg
        val e = error
        when {
            e != null -> ViewerError("Cannot show this drawing", e, onAction = { attempt++ })
            // With no error and no source yet, the loading view shows.
            s == null -> ViewerLoading()
            else -> AndroidView(
                factory = { ctx -> sealedWebView(ctx, transparent = false) },
                modifier = Modifier.fillMaxSize(),
                update = { w ->
                    if (w.tag != s) {
                        // The view's tag holds the source last loaded, so recompositions with the
                        // same text do not reload the page.
                        w.tag = s
                        val bg = if (light) "#ffffff" else "#1c1c1e"
                        // The page removes margins and scrolling and sizes the svg to the full
                        // viewport, which the viewBox from fittedSvg lets it scale into.
                        val page = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'><style>" +
                            "html,body{margin:0;height:100%;background:$bg;overflow:hidden}" +
                            "svg{display:block;width:100vw;height:100vh}" +
                            "</style>${fittedSvg(s)}"
                        // The base URL gives the page an origin, and any fetch it tries is still
                        // answered by the client's 403 response.
                        w.loadDataWithBaseURL("https://files.viewer.example/", page, "text/html", "utf-8", null)
                    }
                },
            )
        }
    }
}
