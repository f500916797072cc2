/*
 * Stand-in for the relay (this file) and the user's computers (StandInHost.kt), NOT part of the
 * app: one plain program on loopback so that the app's own RelayClient/Repo run for real here.
 * It serves exactly the frames, methods and events of docs/protocol.md; anything else fails with
 * "unknown method".
 *
 * Start on its own (prints the relay URL, the pairing code and a pair link; see the README):
 *   tools/build -q test-compile exec:java -Dexec.mainClass=life.lazyfox.stub.StandInKt \
 *       -Dexec.arguments=8765,/some/folder[,more folders][,code=123456]
 * One host per folder; each host's files are that real folder. In tests:
 *   StandIn.start(root = dir, hosts = 2) → url, code, stop(), setOnline(), refuse(), start() again.
 *
 * Relay: a phone is known by the `id`/`key` of its hello. An unknown phone gets a welcome with no
 * hosts; `relay.pair` with the code pairs it with every host (kept while this runs). A phone told
 * to refuse gets `refused`. Chat replies and pending items: see StandInHost.kt.
 */
package life.lazyfox.stub

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A failed request; [message] is the reason the phone gets. */
class Fail(reason: String) : Exception(reason)

class StandIn(
    private var port: Int = 0,
    folders: List<File>,
    val code: String = (100000 + SecureRandom().nextInt(900000)).toString(),
) {
    val hosts = folders.mapIndexed { i, f -> StandInHost(this, "h${i + 1}", f, i) }
    private var server: MockWebServer? = null
    private val links = CopyOnWriteArrayList<Link>()
    /** Paired phones by hello id; kept across stop()/start() of this object. */
    private val phones = ConcurrentHashMap<String, Phone>()
    private val refused = ConcurrentHashMap.newKeySet<String>()

    private class Phone(val key: String?, var name: String, val hosts: MutableSet<String>)

    private class Link(val ws: WebSocket) {
        @Volatile var phone: String? = null
        @Volatile var key: String? = null
        // "host/session" keys this socket asked live deltas / terminal output for.
        val subs: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val terms: MutableSet<String> = ConcurrentHashMap.newKeySet()
        fun send(o: JsonObject) = ws.send(o.toString())
    }

    val url: String get() = "ws://127.0.0.1:$port/ws"

    /** Listens on 127.0.0.1; after a stop() it comes back on the same port with the same state. */
    fun start(): StandIn = apply {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(socket())
        }
        // A fixed port from the first start on, so the server reuses it (SO_REUSEADDR) after a stop.
        if (port == 0) port = ServerSocket(0).use { it.localPort }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
    }

    /** Stops listening, which drops every phone's socket; shells end only with [close]. */
    fun stop() {
        links.clear()
        server?.shutdown()
        server = null
    }

    fun close() {
        stop()
        hosts.forEach { it.close() }
    }

    /** Takes a host off line or back, pushing `presence` to its phones. */
    fun setOnline(hostId: String, online: Boolean) {
        val h = hosts.first { it.id == hostId }
        h.online = online
        h.lastSeen = System.currentTimeMillis()
        push(h.id, jo("t" to "presence", "host" to h.id, "online" to online, "lastSeen" to h.lastSeen))
    }

    /** The name a paired phone (hello id) last told the relay. */
    fun phoneName(phoneId: String): String? = phones[phoneId]?.name

    /** From now on this phone (hello id) gets `refused`, on its open sockets too. */
    fun refuse(phoneId: String) {
        refused += phoneId
        links.filter { it.phone == phoneId }.forEach { it.send(REFUSED) }
    }

    private fun socket() = object : WebSocketListener() {
        private var link: Link? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            link = Link(webSocket).also { links += it }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val l = link ?: return
            val f = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            when (f.s("t")) {
                "hello" -> hello(l, f)
                "ping" -> l.send(jo("t" to "pong"))
                "req" -> {
                    val id = f.s("id") ?: return
                    val res = try {
                        jo("t" to "res", "id" to id, "ok" to true, "r" to request(l, f))
                    } catch (e: Exception) {
                        jo("t" to "res", "id" to id, "ok" to false, "e" to reason(e))
                    }
                    l.send(res)
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            links.remove(link)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            links.remove(link)
        }
    }

    private fun hello(l: Link, f: JsonObject) {
        val id = f.s("id") ?: UUID.randomUUID().toString()
        val known = phones[id]
        if (id in refused || (known?.key != null && known.key != f.s("key"))) {
            l.send(REFUSED)
            return
        }
        f.s("name")?.let { known?.name = it }
        l.key = f.s("key")
        l.phone = id
        l.send(jo("t" to "welcome", "hosts" to hostsOf(id)))
    }

    private fun hostsOf(phone: String): List<JsonObject> {
        val paired = phones[phone]?.hosts ?: return emptyList()
        return hosts.filter { it.id in paired }.map { it.json() }
    }

    private fun request(l: Link, f: JsonObject): JsonObject {
        val phone = l.phone ?: throw Fail("no hello")
        val m = f.s("m") ?: ""
        val p = f["p"] as? JsonObject ?: JsonObject(emptyMap())
        if (m.startsWith("relay.")) return relay(l, phone, m, p)
        val h = hostFor(phone, f.s("host"))
        if (!h.online) throw Fail("host offline")
        val k = "${h.id}/${p.s("session")}"
        // Before the call, so the term.size that term.open sends reaches this phone.
        when (m) {
            "session.sub" -> l.subs += k
            "session.unsub" -> l.subs -= k
            "term.open" -> l.terms += k
            "term.close" -> l.terms -= k
        }
        return h.call(m, p)
    }

    private fun hostFor(phone: String, id: String?): StandInHost =
        hosts.firstOrNull { it.id == id && id in (phones[phone]?.hosts ?: emptySet()) }
            ?: throw Fail("no such host")

    private fun relay(l: Link, phone: String, m: String, p: JsonObject): JsonObject = when (m) {
        "relay.pair" -> {
            if (p.s("code") != code) throw Fail("wrong code")
            val ph = phones.getOrPut(phone) { Phone(l.key, p.s("name") ?: "Phone", ConcurrentHashMap.newKeySet()) }
            ph.hosts += hosts.map { it.id }
            pushHosts()
            jo("hosts" to hostsOf(phone))
        }
        "relay.unpair" -> {
            val h = hostFor(phone, p.s("host"))
            phones[phone]?.hosts?.remove(h.id)
            pushHosts()
            jo()
        }
        "relay.rename" -> {
            hostFor(phone, p.s("host")).name = p.s("name")?.trim()?.ifBlank { null } ?: throw Fail("no name")
            pushHosts()
            jo()
        }
        "relay.history" -> hostFor(phone, p.s("host"))
            .history(p.s("session"), p.l("after"), p.l("before"), p.l("limit")?.toInt())
        else -> throw Fail("unknown method")
    }

    /** Every phone gets its own paired-host list again. */
    private fun pushHosts() {
        for (l in links) l.phone?.let { l.send(jo("t" to "hosts", "hosts" to hostsOf(it))) }
    }

    /** Sends [frame] to every socket of a phone paired with [hostId]. */
    private fun push(hostId: String, frame: JsonObject, only: (Link) -> Boolean = { true }) {
        for (l in links) {
            val ph = phones[l.phone ?: continue] ?: continue
            if (hostId in ph.hosts && only(l)) l.send(frame)
        }
    }

    /** An `ev` from a host; deltas only to subscribers, terminal output only to openers. */
    internal fun emit(h: StandInHost, session: String?, seq: Long?, e: String, d: JsonObject) {
        if (!h.online) return
        val k = "${h.id}/$session"
        val frame = jo(
            "t" to "ev", "host" to h.id, "session" to session, "seq" to seq, "e" to e, "d" to d,
            "ts" to System.currentTimeMillis(),
        )
        push(h.id, frame) {
            when {
                e == "delta" -> k in it.subs
                e.startsWith("term") -> k in it.terms
                else -> true
            }
        }
    }

    companion object {
        private val REFUSED = jo("t" to "refused", "e" to "this phone is refused")

        /** Starts a stand-in with [hosts] hosts over [root] (one host: root itself; more: root/hostN). */
        fun start(port: Int = 0, root: File, hosts: Int = 1, code: String? = null): StandIn {
            val folders = if (hosts == 1) listOf(root) else (1..hosts).map { File(root, "host$it") }
            return (if (code != null) StandIn(port, folders, code) else StandIn(port, folders)).start()
        }
    }
}

private fun reason(e: Exception): String = when (e) {
    is Fail -> e.message ?: "error"
    is java.nio.file.NoSuchFileException, is java.io.FileNotFoundException -> "not found"
    is java.nio.file.FileAlreadyExistsException -> "exists"
    is java.nio.file.DirectoryNotEmptyException -> "not empty"
    else -> e.message ?: e::class.java.simpleName
}

/** JSON object from pairs; null values are left out. */
internal fun jo(vararg kv: Pair<String, Any?>): JsonObject =
    JsonObject(kv.filter { it.second != null }.associate { it.first to je(it.second) })

internal fun je(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::je))
    else -> JsonPrimitive(v.toString())
}

internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.l(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.b(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val code = args.firstOrNull { it.startsWith("code=") }?.substringAfter('=')
    val folders = args.drop(1).filterNot { it.startsWith("code=") }.map(::File).ifEmpty { listOf(File(".")) }
    val s = (if (code != null) StandIn(port, folders, code) else StandIn(port, folders)).start()
    Runtime.getRuntime().addShutdownHook(Thread { s.close() })
    println("lazyfox stand-in relay at ${s.url}")
    println("pairing code ${s.code}   pair link: lazyfox://pair?code=${s.code}&relay=${s.url}")
    s.hosts.forEach { println("host ${it.id} \"${it.name}\" over ${it.root}") }
    Thread.currentThread().join()
}
