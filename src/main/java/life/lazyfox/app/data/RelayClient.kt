package life.lazyfox.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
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
                ctx.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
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
        scope.launch { reconnect(l, ctx) }
    }

    /** Give up the current link and reconnect now. */
    private suspend fun reconnect(old: Job?, ctx: Context) {
        // Join the old job first so it has stopped before state resets.
        old?.cancelAndJoin()
        // A cancelled loop never reaches its own failPending, so its waiters are released here.
        failPending()
        state.value = Conn.Idle
        start(ctx)
    }

    /** Ask the lifecycle loop to connect/reconnect now; cancel any backoff. */
    fun poke() {
        wake.trySend(Unit)
        // Health probe: ping the live socket and drop it when nothing comes back in time.
        socket?.let { ws -> scope.launch { probe(ws) } }
    }

    /** Sends a ping and drops the socket if nothing arrives in time. */
    private suspend fun probe(ws: WebSocket) {
        val sent = System.currentTimeMillis()
        ws.send("""{"t":"ping"}""")
        delay(PONG_MS)
        // Any inbound frame since the ping counts as proof of life, not only a reply to it.
        // Cancel only if no reply came and ws is still the current socket.
        if (lastRx < sent && socket === ws) {
            Log.d(TAG, "no answer to probe")
            ws.cancel()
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
            withTimeoutOrNull(backoffMs) { waitForWake() }
            // Doubling happens after the sleep. Failed runs wait 1s, 2s, 4s, 8s, 16s, then 30s
            // each. After an online run the next wait is 1s, and after a refusal it is 30s.
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        }
    }

    /** Suspend until something is sent on the wake channel. */
    private suspend fun waitForWake() {
        // Each receive consumes one wake; suspends while the channel is empty.
        wake.receive()
    }

    private suspend fun runOnce(): Outcome {
        val url = Prefs.relayUrl.value
        // The channel is unbounded so the listener's trySend never drops a frame.
        val incoming = Channel<String>(Channel.UNLIMITED)
        val welcomed = AtomicBoolean()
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
                // After a welcome, the error message comes from the refusal or is left alone. A link
                // this client dropped itself (channel already closed) keeps the reason it set.
                if (incoming.close() && !welcomed.get()) lastError.value = t.message ?: t::class.java.simpleName
                incoming.close()
            }
        })
        current = ws
        lastRx = System.currentTimeMillis()
        try {
            coroutineScope {
                // Keepalive: ping every PING_MS and drop the socket when no frame follows within PONG_MS.
                val keepalive = launch {
                    pinger(ws)
                    // Closing the channel ends the read loop without waiting for a listener
                    // callback after the cancel.
                    incoming.close()
                }
                // A relay that never welcomes would otherwise keep the app connecting forever.
                val watchdog = launch {
                    watchWelcome(welcomed, ws)
                    if (!welcomed.get()) incoming.close()
                }
                // The relay knows the phone by its identity; the name is what it shows for it.
                ws.send(buildJsonObject {
                    put("t", "hello")
                    put("id", Identity.id)
                    put("key", Identity.secret)
                    put("name", Prefs.deviceName.value)
                }.toString())
                // The loop ends when the channel is closed by the listener or the keepalive, or on
                // a refusal.
                for (text in incoming) {
                    // Frames that do not parse to a JSON object are skipped.
                    val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
                    when (frame.str("t")) {
                        "welcome" -> {
                            welcomed.set(true)
                            // Requests only go out once the relay has welcomed this socket.
                            socket = ws
                            lastError.value = null
                            state.value = Conn.Online
                            _events.emit(RelayEvent.Welcome(hostsOf(frame)))
                        }
                        "hosts" -> _events.emit(RelayEvent.Hosts(hostsOf(frame)))
                        "presence" -> _events.emit(RelayEvent.Presence(
                            frame.str("host") ?: continue,
                            frame.bool("online"),
                            long_(frame, "lastSeen") ?: 0L,
                        ))
                        "ev" -> _events.emit(RelayEvent.Ev(
                            frame.str("host") ?: continue,
                            frame.str("session"),
                            long_(frame, "seq"),
                            frame.str("e") ?: continue,
                            frame.obj("d") ?: EMPTY_OBJ,
                            long_(frame, "ts") ?: System.currentTimeMillis(),
                        ))
                        "refused" -> {
                            refused = true
                            lastError.value = frame.str("e")
                            // Closed first, so the failure callback of the cancel below keeps this reason.
                            incoming.close()
                            break
                        }
                        "res" -> frame.str("id")?.let { pending.remove(it)?.complete(frame) }
                    }
                }
                // The keepalive loop never ends by itself, and coroutineScope would otherwise wait
                // for it forever.
                keepalive.cancel()
                watchdog.cancel()
            }
        } finally {
            // The socket is cleared before cancelling, so new requests fail with "not connected"
            // instead of writing to a dying socket.
            socket = null
            current = null
            ws.cancel()
        }
        return when {
            welcomed.get() -> Outcome.WasOnline
            refused -> Outcome.Refused
            else -> Outcome.Failed
        }
    }

    /** Hosts of a welcome or hosts frame; one that does not decode is left out. */
    private fun hostsOf(frame: JsonObject): List<Host> =
        arr(frame, "hosts")?.mapNotNull { runCatching { J.decodeFromJsonElement(Host.serializer(), it) }.getOrNull() }
            ?: emptyList()

    /** Detect a socket that stops reading without saying so. */
    private suspend fun CoroutineScope.pinger(ws: WebSocket) {
        while (isActive) {
            delay(PING_MS)
            val sent = System.currentTimeMillis()
            ws.send("""{"t":"ping"}""")
            delay(PONG_MS)
            // Any frame received since the ping counts, not only a reply; otherwise cancel and stop
            // pinging.
            if (lastRx < sent) {
                Log.d(TAG, "dead link")
                ws.cancel()
                return
            }
        }
    }

    /** Drops the socket if no welcome arrived in time. */
    private suspend fun watchWelcome(welcomed: AtomicBoolean, ws: WebSocket) {
        delay(20000L)
        // Still false after 20 s means no welcome arrived; report it and drop.
        if (!welcomed.get()) {
            lastError.value = "No answer from the relay"
            ws.cancel()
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
            withTimeoutOrNull(6_000L) { awaitOnline() }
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
            withTimeout(timeoutMs) { awaitResult(waiter) }
        } catch (e: TimeoutCancellationException) {
            // A reply that arrives after the timeout finds no waiter and is dropped.
            pending.remove(id)
            throw RelayException("timeout")
        }
        if (!res.bool("ok")) throw RelayException(res.str("e") ?: "error")
        return res.obj("r") ?: EMPTY_OBJ
    }

    /** Suspend until online. */
    private suspend fun awaitOnline(): Conn =
        state.first { it == Conn.Online }

    /** Suspend awaiting the answer a given call is waiting for. */
    private suspend fun awaitResult(waiter: CompletableDeferred<JsonObject>) = waiter.await()

    // Transfers get a longer default timeout.
    private fun defaultTimeout(m: String): Long =
        if (m == "upload.chunk" || m == "fs.read") 65_000L else 35_000L

    private enum class Outcome { WasOnline, Refused, Failed }
}
