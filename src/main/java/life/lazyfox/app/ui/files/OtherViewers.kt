/*
 * Shows host files that have no dedicated viewer. HtmlViewer reads the whole page through
 * readWhole, capped at HTML_MAX, into state. It then loads that page into a web view whose base
 * URL sits under LOCAL_ORIGIN, so the page's relative asset requests reach HostPageClient.
 * HostPageClient fetches those assets from the same host, capped at ASSET_MAX, and blocks every
 * other origin except data: and about:. Pages over the cap, or pages the person asks to see as
 * source, go to TextViewer instead. OtherViewer lists the file's facts and hands off to open, save
 * or share actions, or switches mode through onMode with "text" or "hex".
 */
package life.lazyfox.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Javascript
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Numbers
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import life.lazyfox.app.data.mimeFor
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.PrimaryButton
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.TonalButton
import life.lazyfox.app.ui.components.formatDate
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Per-asset cap for HostPageClient: 12 × 1024 × 1024 = 12,582,912 bytes. A read longer than this
 * is answered with 413 instead of the file.
 */
private const val ASSET_MAX = 12L * 1024 * 1024

/** Largest web page we will render: the host must send the whole thing before we draw. */
private const val HTML_MAX = 4L * 1024 * 1024

/**
 * The .invalid top-level name is reserved and never resolves, so this origin cannot reach a real
 * server. It is both the base URL for loaded pages and the prefix HostPageClient accepts.
 */
const val LOCAL_ORIGIN = "https://files.lazyfox.invalid"

/**
 * An HTML page, rendered in a sealed web view. The page's scripts are OFF by default and only run
 * if the person turns them on. Pages larger than [HTML_MAX] open as source.
 */
@Composable
fun HtmlViewer(f: HostFile, onBack: () -> Unit, onMode: (String) -> Unit) {
    // Starts in source mode when the file exceeds HTML_MAX. Keyed on f.path and saved, so the
    // choice survives recreation and resets for a different file; js below works the same way,
    // defaulting to scripts off.
    var source by rememberSaveable(f.path) { mutableStateOf(f.size > HTML_MAX) }
    var js by rememberSaveable(f.path) { mutableStateOf(false) }
    // These are plain remember, not saved, so the page text is fetched again after the screen is
    // recreated.
    var html by remember(f) { mutableStateOf<String?>(null) }
    var error by remember(f) { mutableStateOf<String?>(null) }
    // Bumping attempt restarts the LaunchedEffect below, which is how the error view retries.
    var attempt by remember(f) { mutableIntStateOf(0) }

    // The early return keeps the fetch effect from running while source is shown. The "show page"
    // button is only offered when the page fits under HTML_MAX.
    if (source) {
        TextViewer(f, onBack, onMode, true) {
            if (f.size <= HTML_MAX) {
                CircleIcon(
                    Icons.Rounded.Language, { source = false },
                    background = fox.surface,
                    contentDescription = "Show the page",
                )
                Spacer(Modifier.width(8.dp))
            }
        }
        return
    }

    // Runs again whenever f or attempt changes. Clearing error first lets the when below fall back
    // to ViewerLoading while html is still null. Exceptions other than RelayException are not
    // caught here.
    LaunchedEffect(f, attempt) {
        error = null
        try {
            val b = readWhole(f, HTML_MAX)
            // Bytes are decoded as UTF-8 whatever the page declares; malformed sequences become
            // replacement characters.
            html = String(b, Charsets.UTF_8)
        } catch (e: RelayException) {
            error = Repo.friendly(e.reason)
        }
    }

    ViewerScaffold(
        f.name,
        listOf(
            formatSize(f.size),
            if (js) "Web page · scripts on" else "Web page · scripts off",
        ).joinToString(" · "),
        f, onBack,
        actions = {
            CircleIcon(
                Icons.Rounded.Javascript,
                {
                    // Flipping js changes the key checked in update, which reloads the page with
                    // the new setting.
                    js = !js
                    Repo.say(if (js) "Scripts are on for this page" else "Scripts are off")
                },
                background = if (js) fox.accent.copy(alpha = 0.18f) else fox.surface,
                tint = if (js) fox.accent else fox.textSecondary,
                contentDescription = "JavaScript",
            )
            Spacer(Modifier.width(8.dp))
            CircleIcon(
                Icons.Rounded.Code, { source = true },
                background = fox.surface,
                contentDescription = "Show source",
            )
        },
        menu = { close ->
            SheetAction(Icons.Rounded.Code, "View source", { close(); source = true })
            SheetAction(
                Icons.Rounded.Javascript,
                if (js) "Turn scripts off" else "Turn scripts on",
                { close(); js = !js },
                "The page still cannot reach the network",
            )
        },
    ) {
        val h = html
        val err = error
        when {
            // An error outranks a loaded page, so a failed retry shows the error even if html was
            // set earlier.
            err != null -> ViewerError("Cannot show this page", err, onAction = { attempt++ })
            h == null -> ViewerLoading()
            else -> AndroidView(
                factory = { ctx ->
                    sealedWebView(ctx, javaScript = false).apply {
                        settings.domStorageEnabled = false
                        // The client gets the host id so relative asset requests are read from the
                        // same host as the page.
                        webViewClient = HostPageClient(f.hostId)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { wv ->
                    wv.stopLoading()
                    wv.destroy()
                },
                update = { wv ->
                    val key = "$js\n${h.hashCode()}"
                    if (wv.tag != key) {
                        // update runs on every recomposition. Storing "js flag + newline + page
                        // hash" in tag and reloading only when it differs stops unrelated
                        // recompositions from reloading the page.
                        wv.tag = key
                        wv.settings.javaScriptEnabled = js
                        // Page-relative links resolve against the folder the document came from.
                        wv.loadDataWithBaseURL(LOCAL_ORIGIN + f.dir.trimEnd('/') + "/", h, "text/html", "utf-8", null)
                    }
                },
            )
        }
    }
}

// ── Other ───────────────────────────────────────────────────────────────────

@Composable
fun OtherViewer(f: HostFile, onBack: () -> Unit, onMode: (String) -> Unit) {
    // Supplies the openWith, save and share handlers used by the buttons below.
    val fileActions = rememberFileActions()
    ViewerScaffold(f.name, fileSubtitle(f), f, onBack,
        menu = { close ->
            SheetAction(Icons.AutoMirrored.Rounded.Article, "View as text", { close(); onMode("text") })
            SheetAction(Icons.Rounded.Numbers, "View as hex", { close(); onMode("hex") })
        },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))
            IconDisc(
                fileIcon(f.name), size = 88.dp,
                background = fox.surface, tint = fox.textSecondary,
            )
            Spacer(Modifier.height(18.dp))
            Text(
                f.name, color = fox.text, style = FoxType.headline,
                textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "No built-in viewer for this kind of file", color = fox.textSecondary, style = FoxType.label,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(22.dp))
            // What this file is.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(fox.surface)
                    .padding(vertical = 8.dp),
            ) {
                // The MIME type is appended only when it adds something: "application/pdf" shows,
                // but a blank type or "application/octet-stream" does not.
                InfoRow("Kind", kindLabel(f.name, f.mime) + if (f.mime.isBlank() || f.mime == "application/octet-stream") "" else " · ${f.mime}")
                // The exact count appears only from 1024 bytes up. For example, 1536 adds "(1,536
                // bytes)", with the grouping separator taken from the default locale.
                InfoRow("Size", formatSize(f.size) + if (f.size >= 1024) "  (${"%,d".format(f.size)} bytes)" else "")
                // An mtime of zero or less is treated as unknown, so the row is dropped rather
                // than showing a bogus date.
                if (f.mtime > 0) InfoRow("Modified", formatDate(f.mtime))
                if (f.mode.isNotBlank()) InfoRow("Permissions", f.mode, mono = true)
                InfoRow("Location", f.dir, mono = true)
            }

            Spacer(Modifier.height(18.dp))
            PrimaryButton(
                "Open with another app",
                { fileActions.openWith(f) },
                Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Rounded.OpenInNew,
            )
            Spacer(Modifier.height(10.dp))
            // weight(1f) on both buttons splits the row evenly after the 10dp gap; the row below
            // uses the same layout.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TonalButton(
                    "Save to phone", { fileActions.save(f) },
                    Modifier.weight(1f), icon = Icons.Rounded.Download,
                    containerColor = fox.surface,
                )
                TonalButton(
                    "Share", { fileActions.share(f) },
                    Modifier.weight(1f), icon = Icons.Rounded.Share,
                    containerColor = fox.surface,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TonalButton(
                    "View as text", { onMode("text") },
                    Modifier.weight(1f), icon = Icons.AutoMirrored.Rounded.Article,
                    containerColor = fox.surface,
                )
                TonalButton(
                    "View as hex", { onMode("hex") },
                    Modifier.weight(1f), icon = Icons.Rounded.Numbers,
                    containerColor = fox.surface,
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * One label/value line: the label gets a fixed 104dp column and the value takes the rest. Top
 * alignment keeps a wrapped value starting level with its label. mono switches to the 13sp
 * monospace style used for paths and permissions.
 */
@Composable
private fun InfoRow(label: String, value: String, mono: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = fox.textSecondary, style = FoxType.label, modifier = Modifier.width(104.dp))
        Text(
            value, color = fox.text,
            style = if (mono) FoxType.mono.copy(fontSize = 13.sp) else FoxType.label,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The sealed client's rules, except that requests under [LOCAL_ORIGIN] are served from the host's
 * files, so a page's relative images, styles and scripts load while the network stays closed.
 */
class HostPageClient(private val hostId: String) : WebViewClient() {
    /**
     * Returning true cancels each link navigation the page attempts, so a clicked link leaves the
     * loaded document in place.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true

    // Runs on a WebView background thread, so blocking on the read does not stall the screen.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Returning null hands data: and about: URLs to the web view's own handling.
        if (url.scheme == "data" || url.scheme == "about") return null
        // Anything not starting with LOCAL_ORIGIN gets an empty 403, which keeps remote fetches
        // out.
        if (!url.toString().startsWith(LOCAL_ORIGIN)) return empty(403, "Blocked")
        // getPath() is already URL-decoded.
        val path = url.path ?: return empty(404, "Not found")
        return try {
            // runBlocking is acceptable here because this callback is already off the UI thread,
            // as noted above.
            val b = runBlocking { readWhole(HostFile(hostId, path), ASSET_MAX) }
            // readWhole reads one byte past the cap, so a longer read means the file is too big.
            if (b.size > ASSET_MAX) empty(413, "Too large")
            else WebResourceResponse(mimeFor(path.substringAfterLast('/')), null, 200, "OK", emptyMap(), ByteArrayInputStream(b))
        } catch (e: RelayException) {
            // Every relay failure, whatever its reason, is reported to the page as a plain 404.
            empty(404, "Not found")
        }
    }

    /**
     * Builds a body-less response with the given status, so blocked or missing assets fail quickly
     * instead of hanging.
     */
    private fun empty(code: Int, reason: String) =
        WebResourceResponse("text/plain", "utf-8", code, reason, emptyMap(), ByteArrayInputStream(ByteArray(0)))
}
