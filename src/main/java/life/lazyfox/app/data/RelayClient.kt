package life.lazyfox.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Client session against the relay WebSocket.
 *
 * A single lifecycle loop keeps one connection up, backing off between failed runs.
 * Requests are tagged with a unique `id` and multiplexed over the live socket; each
 * waits for its matching reply until its timeout runs out.
 */
object RelayClient {

    private const val TAG = "Relay"

    val state = MutableStateFlow<Conn>(Conn.Idle)
    val lastError = MutableStateFlow<String?>(null)

    /** Inbound relay events. */
    internal val _events = MutableSharedFlow<RelayEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<RelayEvent> = _events

    private const val PING_MS = 25_000L
    private const val PONG_MS = 10_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)   // long-lived push socket
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Socket of a welcomed session; requests are sent on it. */
    @Volatile private var socket: WebSocket? = null
    /** Time of the last inbound frame. */
    @Volatile internal var lastRx = 0L
    private var loop: Job? = null
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    private val nextId = AtomicLong(0L)
    // Wakes the lifecycle loop out of its backoff sleep.
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    // Connectivity watch: drop the socket when the default network changes or is lost.
    @Volatile private var network: Network? = null
    private var netRegistered = false

    fun start(ctx: Context) {
        if (loop?.isActive == true) return
        if (!netRegistered) {
            // The flag is set before registering, so a failed registration is not retried.
            netRegistered = true
            runCatching {
                ctx.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(net: Network) {
                            // Any run in progress is dropped when the default network switches,
                            // welcomed or not, so the loop reconnects on the new network.
                            if (network != null && network != net) current?.cancel()  // moved networks
                            network = net
                            wake.trySend(Unit)   // reconnect now instead of sleeping out backoff
                        }
                        override fun onLost(net: Network) {
                            // Only losing the tracked network drops the socket; other networks are
                            // ignored.
                            if (net == network) { network = null; current?.cancel() }
                        }
                    },
                )
            }
        }
        loop = scope.launch { runLoop() }
    }

    /** Drop the current connection and establish a fresh one (pull-to-refresh / manual). */
    fun reconnect(ctx: Context) {
        val l = loop
        // The loop is cleared first, so start() launches a new loop rather than returning on the
        // old one.
        loop = null
        scope.launch { l?.cancel(); start(ctx) }
    }

    /** Ask the lifecycle loop to connect/reconnect now; cancel any backoff. */
    fun poke() {
        wake.trySend(Unit)
        // Health probe: ping the live socket and drop it when nothing comes back in time.
        socket?.let { ws ->
            scope.launch {
                val sentAt = System.currentTimeMillis()
                // The probe is skipped when the socket no longer accepts frames.
                if (!ws.send(buildJsonObject { put("t", "ping") }.toString())) return@launch
                delay(PONG_MS)
                // Any inbound frame since the ping counts as proof of life, not only a reply to
                // it.
                if (lastRx < sentAt) ws.cancel()
            }
        }
    }

    /** Socket of the run in progress, welcomed or not. */
    @Volatile private var current: WebSocket? = null

    private suspend fun runLoop() {
        var wasOnline = false
        var backoffMs = 1_000L
        // A throw is a failed run, not an exit; cancellation still propagates.
        while (scope.isActive) {
            state.value = if (wasOnline) Conn.Reconnecting else Conn.Connecting
            val outcome = try { runOnce() } catch (t: Throwable) {
                if (t is CancellationException) throw t
                lastError.value = t.message ?: t::class.java.simpleName
                Outcome.Failed
            }
            // Waiters from the ended run are released now with a "disconnected" reply instead of
            // sitting out their full timeout.
            failPending()
            when (outcome) {
                // It worked, so back off only briefly before the next run.
                Outcome.WasOnline -> { wasOnline = true; backoffMs = 1_000; state.value = Conn.Reconnecting }
                Outcome.Refused -> { state.value = Conn.Refused; backoffMs = 30_000L }
                Outcome.Failed -> state.value = if (wasOnline) Conn.Reconnecting else Conn.Connecting
            }
            // Sleep out the backoff unless a wake arrives first.
            withTimeoutOrNull(backoffMs) { wake.receive() }
            // Doubling happens after the sleep. Failed runs wait 1s, 2s, 4s, 8s, 16s, then 30s
            // each. After an online run the next wait is 1s, and after a refusal it is 30s.
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        }
    }

    private suspend fun runOnce(): Outcome {
        val url = Prefs.relayUrl.value
        // The channel is unbounded so the listener's trySend never drops a frame.
        val incoming = Channel<String>(Channel.UNLIMITED)
        var welcomed = false
        var refused = false
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            lastError.value = "Invalid relay URL"
            return Outcome.Failed
        }
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                lastRx = System.currentTimeMillis()
                incoming.trySend(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                incoming.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // After a welcome, the error message comes from the refusal or is left alone.
                if (!welcomed) lastError.value = t.message ?: t::class.java.simpleName
                incoming.close()
            }
        })
        current = ws
        lastRx = System.currentTimeMillis()
        try {
            coroutineScope {
                // Keepalive: ping every PING_MS and drop the socket when no frame follows within PONG_MS.
                val keepalive = launch {
                    while (true) {
                        delay(PING_MS)
                        val sentAt = System.currentTimeMillis()
                        ws.send(buildJsonObject { put("t", "ping") }.toString())
                        delay(PONG_MS)
                        if (lastRx < sentAt) {
                            ws.cancel()
                            // Closing the channel ends the read loop without waiting for a
                            // listener callback after the cancel.
                            incoming.close()
                            return@launch
                        }
                    }
                }
                ws.send(buildJsonObject { put("t", "hello") }.toString())
                // The loop ends when the channel is closed by the listener or the keepalive, or on
                // a refusal.
                for (text in incoming) {
                    // Frames that do not parse to a JSON object are skipped.
                    val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
                    when (frame.str("t")) {
                        "welcome" -> {
                            welcomed = true
                            // Requests only go out once the relay has welcomed this socket.
                            socket = ws
                            lastError.value = null
                            state.value = Conn.Online
                        }
                        "refused" -> {
                            refused = true
                            lastError.value = frame.str("e")
                            break
                        }
                        "res" -> frame.str("id")?.let { pending.remove(it)?.complete(frame) }
                    }
                }
                // The keepalive loop never ends by itself, and coroutineScope would otherwise wait
                // for it forever.
                keepalive.cancel()
            }
        } finally {
            // The socket is cleared before cancelling, so new requests fail with "not connected"
            // instead of writing to a dying socket.
            socket = null
            current = null
            ws.cancel()
        }
        return when {
            welcomed -> Outcome.WasOnline
            refused -> Outcome.Refused
            else -> Outcome.Failed
        }
    }

    /** Completes every waiting request with a "disconnected" failure. */
    private fun failPending() {
        // This has the same shape as an error reply, so request() raises with "disconnected".
        val fail = obj("ok" to false, "e" to "disconnected")
        for (id in pending.keys.toList()) {
            pending.remove(id)?.complete(fail)
        }
    }

    suspend fun request(
        m: String,
        p: JsonObject = EMPTY_OBJ,
        host: String? = null,
        timeoutMs: Long = defaultTimeout(m),
    ): JsonObject {
        if (state.value != Conn.Online) {
            // A caller waits up to 6s for the session to come online before giving up.
            withTimeoutOrNull(6_000L) { state.first { it == Conn.Online } }
                ?: throw RelayException("not connected")
        }
        val id = nextId.incrementAndGet().toString()
        val waiter = CompletableDeferred<JsonObject>()
        // The waiter is registered before sending, so a reply that arrives at once still finds it.
        pending[id] = waiter
        val frame = buildJsonObject {
            put("t", "req")
            put("id", id)
            if (host != null) put("host", host)
            put("m", m)
            put("p", p)
        }
        // A null socket or a refused send both fail here. The waiter is removed so it does not
        // stay in the map.
        if (socket?.send(frame.toString()) != true) {
            pending.remove(id)
            throw RelayException("not connected")
        }
        val res = try {
            withTimeout(timeoutMs) { waiter.await() }
        } catch (e: TimeoutCancellationException) {
            // A reply that arrives after the timeout finds no waiter and is dropped.
            pending.remove(id)
            throw RelayException("timeout")
        }
        if (!res.bool("ok")) throw RelayException(res.str("e") ?: "error")
        return res.obj("r") ?: EMPTY_OBJ
    }

    // Transfers get a longer default timeout.
    private fun defaultTimeout(m: String): Long =
        if (m == "upload.chunk" || m == "fs.read") 65_000L else 35_000L

    private enum class Outcome { WasOnline, Refused, Failed }
}
