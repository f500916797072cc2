/*
 * Bridges one host terminal session between the relay and a WebView page that is driven through
 * JavaScript calls. Typed bytes go into an unbounded channel, and start() drains it, merging
 * whatever is already queued into a single term.input request. Relay events for this host and
 * session are written to the page in short batches, but only once the PTY is open. pageReady()
 * triggers open(), which fetches the initial size and backlog; once start() is running, a
 * reconnect while the page is ready reopens it. Compose state fields expose the status, error,
 * Ctrl latch and grid size to the UI.
 */
package life.lazyfox.app.ui.session

import android.util.Base64
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.RelayEvent
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.int_
import life.lazyfox.app.data.obj
import life.lazyfox.app.data.str

/** Drives a WebView terminal for one host session: coalesces input bursts,
 *  routes live output and mirrors resizes. */
class TermController(
    private val hostId: String,
    private val sessionId: String,
    private val scope: CoroutineScope,
) {
    var web: WebView? = null          // attached while the terminal view exists
    private var ready = false         // page finished loading
    private var opened = false        // live PTY open for this session
    var status by mutableStateOf("opening")
    var error by mutableStateOf<String?>(null)
    var ctrl by mutableStateOf(false)
    var size by mutableStateOf("")    // "cols×rows" live readout
    /**
     * Last applied grid, which fitted() compares against; both stay 0 until a positive size is
     * applied.
     */
    private var cols = 0; private var rows = 0      // host grid
    /**
     * When true, local fits are not sent to the host, and the page receives the flag through
     * termMode.
     */
    private var visibleOnHost = false

    /**
     * Unbounded, so trySend in typed() never fails for lack of capacity.
     */
    private val outgoing = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Base64 chunks waiting for the next flush.
     */
    private val pendingOut = ArrayList<String>()
    private var flushJob: Job? = null
    private var openJob: Job? = null

    private fun js(code: String) { web?.evaluateJavascript(code, null) }

    /** Continuous lifetime infra: coalesce keystroke bursts into ONE frame,
     *  route live output even while hidden, handle resizes + reconnects. */
    fun start() {
        scope.launch {
            // Suspends for the first chunk, then takes everything already queued without waiting;
            // three keystrokes queued during a slow request go out as one three-byte frame.
            for (first in outgoing) {
                val buf = ByteArrayOutputStream().apply { write(first) }
                while (true) {
                    val more = outgoing.tryReceive().getOrNull() ?: break
                    buf.write(more)
                }
                try {
                    RelayClient.request(
                        "term.input",
                        obj(
                            "session" to sessionId,
                            "b64" to Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP),
                        ),
                        hostId,
                    )
                } catch (e: RelayException) {
                    // A failed frame is reported and dropped, and the loop keeps serving later
                    // input.
                    Repo.say(Repo.friendly(e.reason))
                }
            }
        }
        scope.launch {
            RelayClient.events.collect { ev ->
                if (ev !is RelayEvent.Ev || ev.host != hostId || ev.session != sessionId) return@collect
                // Output arriving before open() succeeds is discarded; open() writes its own
                // backlog instead.
                when (ev.e) {
                    "term" -> if (opened) str(ev.d, "b64")?.let { write(it) }
                    "term.size" -> applySize(int_(ev.d, "cols") ?: 0, int_(ev.d, "rows") ?: 0)
                }
            }
        }
        // Re-open the live PTY once the relay is back online.
        scope.launch { RelayClient.state.drop(1).collect { if (it == Conn.Online && ready) open() } }
    }

    fun pageReady() {
        ready = true
        js("termFont(${Prefs.termFontSize.value})")
        open()
    }

    fun open() {
        // Only the newest open attempt may apply its response.
        openJob?.cancel()
        openJob = scope.launch {
            // A reopen of an already open session keeps showing its current status.
            if (!opened) status = "opening"
            try {
                val r = RelayClient.request(
                    "term.open", obj("session" to sessionId), hostId,
                )
                js("termReset()")
                // Falls back to 80×24 when the reply lacks a size.
                applySize(int_(r, "cols") ?: 80, int_(r, "rows") ?: 24)
                // Drops chunks queued before the reset so they are not written after it.
                pendingOut.clear()
                str(r, "b64")?.let { if (it.isNotEmpty()) write(it) }
                opened = true
                status = "open"; error = null
                js("termMode($visibleOnHost)")
                js("termScrollBottom()")
            } catch (e: RelayException) {
                opened = false
                status = "error"; error = Repo.friendly(e.reason)
            }
        }
    }

    fun close() {
        // Runs on Repo.scope rather than this controller's scope, and runCatching swallows any
        // failure.
        if (opened) Repo.scope.launch {
            runCatching { RelayClient.request("term.close", obj("session" to sessionId), hostId) }
        }
        opened = false
    }

    /** Leaving the pane: closes the PTY and lets go of the view before it is destroyed. */
    fun stop() {
        close()
        web = null
    }

    fun setVisibleOnHost(v: Boolean) {
        if (v == visibleOnHost) return
        visibleOnHost = v
        if (ready) js("termMode($v)")
    }

    private fun applySize(c: Int, r: Int) {
        // Rejects non-positive sizes, such as a term.size event whose missing fields became 0.
        if (c <= 0 || r <= 0) return
        cols = c; rows = r
        size = "$c×$r"
        js("termApply($c,$r)")
    }

    /** Mirrors the fitted grid to the host unless the terminal is shown there. */
    fun fitted(c: Int, r: Int) {
        if (!opened || visibleOnHost) return
        // The host's reply decides the final grid: asking for 100×30 and getting 90×30 back
        // applies 90×30.
        if (c == cols && r == rows) return
        scope.launch {
            try {
                val res = RelayClient.request(
                    "term.resize", obj("session" to sessionId, "cols" to c, "rows" to r), hostId,
                )
                applySize(int_(res, "cols") ?: c, int_(res, "rows") ?: r)
            } catch (e: RelayException) { /* ignored */ }
        }
    }

    private fun write(b64: String) {
        pendingOut.add(b64)
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            // Chunks arriving within this 12 ms window join the batch, so chunks x and y become
            // termWrite(['x','y']).
            delay(12)
            val batch = pendingOut.joinToString(",") { "'$it'" }
            pendingOut.clear()
            js("termWrite([$batch])")
        }
    }

    /** Queues typed bytes as relay input, applying a pending Ctrl modifier. */
    fun typed(bytes: ByteArray) {
        // The Ctrl latch only affects single-byte input, and applying it clears the latch.
        val out = if (ctrl && bytes.size == 1) {
            val b = bytes[0].toInt()
            ctrl = false
            // Keeps the low five bits of codes 64..126, so 'c' (99) becomes 3; other bytes pass
            // through unchanged.
            val c = if (b in 64..126) (b and 0x1f).toByte() else bytes[0]
            byteArrayOf(c)
        } else bytes
        // Queues the bytes for the coalescing loop in start().
        outgoing.trySend(out)
    }

    fun key(name: String) = js("termKey('$name')")
    fun focus() = js("termFocus()")
    fun theme(bg: String, fg: String) = js("termTheme('$bg','$fg')")
    fun relayout() = js("termLayout()")
}
