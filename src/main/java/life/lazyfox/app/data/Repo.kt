package life.lazyfox.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * The app's one data façade: state the screens collect, fed by relay events, and suspend calls
 * that throw [RelayException] with the relay's reason.
 */
object Repo {
    lateinit var app: Context
        private set

    /** App-lifetime scope on the main thread: the chat stores and lists below are not thread-safe. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val hosts = MutableStateFlow<List<Host>>(emptyList())
    /** True once the relay has sent a host list; until then an empty list means "not yet". */
    val hostsKnown = MutableStateFlow(false)
    /** Null, or an id that matches no host, means the first host. */
    val selectedHostId = MutableStateFlow<String?>(null)
    /** Keyed by host id; an absent key means not fetched yet. */
    val hostInfo = MutableStateFlow<Map<String, HostInfo>>(emptyMap())
    /** Keyed by host id, newest first. */
    val sessions = MutableStateFlow<Map<String, List<Session>>>(emptyMap())
    /** Hosts whose session list has loaded at least once. */
    val sessionsLoaded = MutableStateFlow<Set<String>>(emptySet())
    /** Every item waiting on the user, across hosts. */
    val perms = MutableStateFlow<List<PendingPerm>>(emptyList())
    /** Toast texts. */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)

    var onPermsChanged: (List<PendingPerm>) -> Unit = {}
    var onTurnFinished: (Host?, Session) -> Unit = { _, _ -> }

    /** Open chats by "hostId/sessionId", the same key as [pendingSyncing]. */
    val chats = HashMap<String, ChatStore>()
    val pendingSyncing = HashSet<String>()
    /** The chat on screen, as hostId to sessionId. */
    var visibleSession: Pair<String, String>? = null

    private var collector: Job? = null

    private fun key(hostId: String, sessionId: String) = "$hostId/$sessionId"

    fun init(ctx: Context) {
        app = ctx.applicationContext
        // Undispatched, so the collector is subscribed before RelayClient.start: events are not
        // replayed. A second init replaces it, so each event is handled once.
        collector?.cancel()
        collector = scope.launch(start = CoroutineStart.UNDISPATCHED) { collectRelayEvents() }
    }

    fun handle(ev: RelayEvent) {
        when (ev) {
            is RelayEvent.Welcome -> {
                setHosts(ev.hosts)
                hostsKnown.value = true
                // A reconnect may have missed events: every open chat catches up.
                for (store in chats.values.toList()) scope.launch { resyncChat(store) }
            }
            is RelayEvent.Hosts -> setHosts(ev.hosts)
            is RelayEvent.Presence -> {
                val was = host(ev.host)?.online
                hosts.value = hosts.value.map {
                    if (it.id == ev.host) it.copy(online = ev.online, lastSeen = ev.lastSeen) else it
                }
                if (ev.online && was == false) scope.launch { refreshHostById(ev.host) }
            }
            is RelayEvent.Ev -> onEv(ev)
        }
    }

    /** A new host list: hosts that are gone lose their info, sessions and perms; online ones refresh. */
    private fun setHosts(list: List<Host>) {
        val ids = list.map { it.id }.toSet()
        hosts.value = list
        hostInfo.value = hostInfo.value.filterKeys { it in ids }
        sessions.value = sessions.value.filterKeys { it in ids }
        sessionsLoaded.value = sessionsLoaded.value.filterTo(HashSet()) { it in ids }
        if (perms.value.any { it.hostId !in ids }) setPerms(perms.value.filter { it.hostId in ids })
        for (h in list) if (h.online) scope.launch { refreshHostOf(h) }
    }

    private fun onEv(ev: RelayEvent.Ev) {
        val sid = ev.session
        when (ev.e) {
            "session" -> decodeOrNull(Session.serializer(), ev.d)?.let { upsert(ev.host, it) }
            "session.gone" -> str(ev.d, "id")?.let { gone(ev.host, it) }
            "item" -> if (sid != null) decodeOrNull(Item.serializer(), ev.d)?.let { onItem(ev.host, sid, it) }
        }
        // term and term.size are read by the terminal from RelayClient.events itself.
        if (sid != null) chats[key(ev.host, sid)]?.onEvent(ev)
    }

    /** A pending item joins [perms] (or replaces its older copy); a settled one leaves it. */
    private fun onItem(hostId: String, sessionId: String, item: Item) {
        val list = perms.value
        val i = list.indexOfFirst { it.hostId == hostId && it.sessionId == sessionId && it.item.id == item.id }
        val p = PendingPerm(hostId, sessionId, item)
        when {
            item.needsAnswer && i >= 0 -> setPerms(list.toMutableList().also { it[i] = p })
            item.needsAnswer -> setPerms(list + p)
            i >= 0 -> setPerms(list.filterIndexed { j, _ -> j != i })
        }
    }

    private fun streams(s: Session?) = s?.status == "busy" || s?.status == "starting" || s?.status == "waiting"

    private fun upsert(hostId: String, s: Session) {
        val old = session(hostId, s.id)
        val list = sessions.value[hostId].orEmpty().filterNot { it.id == s.id } + s
        sessions.value = sessions.value + (hostId to list.sortedWith(SessionsByUpdatedAtDesc()))
        val k = key(hostId, s.id)
        if (streams(old) && !streams(s)) {
            chats[k]?.settle()
            onTurnFinished(host(hostId), s)
        }
        // A changed pending count is reconciled from the session's history.
        if (s.pending != (old?.pending ?: 0) && pendingSyncing.add(k)) {
            scope.launch { syncPending(true, hostId, s.id, k) }
        }
    }

    private fun gone(hostId: String, sessionId: String) {
        sessions.value = sessions.value + (hostId to sessions.value[hostId].orEmpty().filterNot { it.id == sessionId })
        if (perms.value.any { it.hostId == hostId && it.sessionId == sessionId }) {
            setPerms(perms.value.filterNot { it.hostId == hostId && it.sessionId == sessionId })
        }
    }

    fun setPerms(list: List<PendingPerm>) {
        perms.value = list
        onPermsChanged(list)
    }

    fun say(msg: String) {
        messages.tryEmit(msg)
    }

    /** User text for a failure reason; reasons the app does not know are shown as they are. */
    fun friendly(reason: String): String = when (reason) {
        "not connected" -> "Not connected to the relay"
        "timeout" -> "The device took too long to answer"
        "disconnected" -> "The connection dropped"
        "error", "" -> "Something went wrong"
        "host offline" -> "The device is offline"
        "no such host" -> "This device is not paired any more"
        "wrong code" -> "That pairing code is not right"
        "unknown method" -> "The device does not support this"
        "not found" -> "It is no longer there"
        "exists" -> "Something with that name already exists"
        "not a folder" -> "That is not a folder"
        else -> reason
    }

    /** Fire and forget from UI code; a relay failure becomes a toast. */
    fun act(block: suspend () -> Unit) {
        scope.launch { runAct(block) }
    }

    fun session(hostId: String, sessionId: String): Session? =
        sessions.value[hostId]?.firstOrNull { it.id == sessionId }

    fun host(hostId: String): Host? = hosts.value.firstOrNull { it.id == hostId }

    fun selectHost(hostId: String) {
        selectedHostId.value = hostId
    }

    private fun <T> decodeOrNull(s: KSerializer<T>, d: JsonObject): T? =
        runCatching { J.decodeFromJsonElement(s, d) }.getOrNull()

    /** A reply that does not have the shape asked for fails like any other relay error. */
    private fun <T> decode(s: KSerializer<T>, r: JsonObject): T =
        decodeOrNull(s, r) ?: throw RelayException("error")

    // ---- Hosts and session lists ----

    fun refreshHost(hostId: String) = act { refreshHostNow(hostId) }

    /** Info, sessions and perms of one host; a failure is shown as a toast, not thrown. */
    suspend fun refreshHostNow(hostId: String) {
        val h = host(hostId) ?: return
        runAct {
            refreshHealth(h)
            refreshSessions(h)
            refreshPerms(h)
        }
    }

    suspend fun refreshAll() = coroutineScope {
        for (h in hosts.value) if (h.online) launch { refreshHostNow(h.id) }
    }

    /** Asks the host how it is: its info, which also shows it answers. */
    suspend fun refreshHealth(host: Host) {
        val info = decode(HostInfo.serializer(), RelayClient.request("host.info", host = host.id))
        hostInfo.value = hostInfo.value + (host.id to info)
    }

    suspend fun refreshSessions(host: Host) {
        val r = RelayClient.request("session.list", host = host.id)
        val list = arr(r, "sessions")?.mapNotNull { (it as? JsonObject)?.let { o -> decodeOrNull(Session.serializer(), o) } }
            ?: emptyList()
        sessions.value = sessions.value + (host.id to list.sortedWith(SessionsByUpdatedAtDesc()))
        sessionsLoaded.value = sessionsLoaded.value + host.id
    }

    /** Sessions with nothing pending lose their perms; the others are read from their history. */
    suspend fun refreshPerms(host: Host) {
        val list = sessions.value[host.id].orEmpty()
        val idle = list.filter { it.pending == 0 }.map { it.id }.toSet()
        if (perms.value.any { it.hostId == host.id && it.sessionId in idle }) {
            setPerms(perms.value.filterNot { it.hostId == host.id && it.sessionId in idle })
        }
        for (s in list) {
            val k = key(host.id, s.id)
            if (s.pending > 0 && pendingSyncing.add(k)) syncPending(false, host.id, s.id, k)
        }
    }

    /** Looks for terminals and providers on the host again. */
    suspend fun rescan(host: Host) {
        val info = decode(HostInfo.serializer(), RelayClient.request("host.rescan", host = host.id))
        hostInfo.value = hostInfo.value + (host.id to info)
    }

    // ---- Session actions: launched from composition scopes, so a failure is a toast, never a throw ----

    private suspend fun sessionAct(m: String, hostId: String, sessionId: String, vararg kv: Pair<String, Any?>) =
        runAct { RelayClient.request(m, obj("session" to sessionId, *kv), hostId) }

    suspend fun interrupt(hostId: String, sessionId: String) = sessionAct("session.interrupt", hostId, sessionId)
    suspend fun kill(hostId: String, sessionId: String) = sessionAct("session.kill", hostId, sessionId)
    /** Throws, unlike the others: the session screen leaves only once the remove succeeded. */
    suspend fun remove(hostId: String, sessionId: String) {
        RelayClient.request("session.remove", obj("session" to sessionId), hostId)
    }
    suspend fun renameSession(hostId: String, sessionId: String, name: String) =
        sessionAct("session.rename", hostId, sessionId, "title" to name)
    suspend fun setVisible(hostId: String, sessionId: String, visible: Boolean) =
        sessionAct("session.visible", hostId, sessionId, "visible" to visible)

    suspend fun resume(hostId: String, sessionId: String) = runAct {
        val r = RelayClient.request("session.resume", obj("session" to sessionId), hostId)
        upsert(hostId, decode(Session.serializer(), r))
    }

    suspend fun answerPermission(hostId: String, sessionId: String, permId: String, allow: Boolean) {
        RelayClient.request("session.answer", obj("session" to sessionId, "id" to permId, "allow" to allow), hostId)
        // Settled now; the host's re-sent item would drop it too.
        val left = perms.value.filterNot { it.hostId == hostId && it.sessionId == sessionId && it.item.id == permId }
        if (left.size != perms.value.size) setPerms(left)
    }

    suspend fun answerPerm(p: PendingPerm, allow: Boolean) = answerPermission(p.hostId, p.sessionId, p.item.id, allow)

    /** [answers] maps each question to its answer, a string or a list of strings (see [Item.answerTo]). */
    suspend fun answerAsk(hostId: String, sessionId: String, itemId: String, answers: JsonObject) {
        RelayClient.request("session.answer", obj("session" to sessionId, "id" to itemId, "answers" to answers), hostId)
    }

    /** [choice] is a [PlanChoice.key]. */
    suspend fun answerPlan(hostId: String, sessionId: String, itemId: String, choice: String, feedback: String? = null) {
        RelayClient.request(
            "session.answer",
            obj("session" to sessionId, "id" to itemId, "choice" to choice, "feedback" to feedback),
            hostId,
        )
    }

    /** The chat of a session, shared by the screens showing it; each call holds it until [releaseChat]. */
    fun chat(hostId: String, sessionId: String): ChatStore {
        val store = chats.getOrPut(key(hostId, sessionId)) {
            ChatStore(hostId, sessionId, scope).also { scope.launch { openChat(it) } }
        }
        store.refs++
        return store
    }

    fun releaseChat(store: ChatStore) {
        store.refs--
        if (store.refs > 0) return
        chats.remove(key(store.hostId, store.sessionId))
        scope.launch { life.lazyfox.app.data.releaseChat(store) }
    }

    /** A plain shell has no provider, model or prompt. [files] are paths from [upload]. */
    suspend fun startSession(
        hostId: String,
        terminal: String,
        cwd: String,
        provider: String? = null,
        model: String? = null,
        user: String? = null,
        skipPermissions: Boolean = false,
        visible: Boolean = false,
        shell: Boolean = false,
        prompt: String? = null,
        files: List<String> = emptyList(),
    ): Session {
        val r = RelayClient.request(
            "session.start",
            obj(
                "terminal" to terminal, "provider" to provider, "model" to model, "cwd" to cwd, "user" to user,
                "skipPermissions" to skipPermissions, "visible" to visible, "shell" to shell, "prompt" to prompt,
                "files" to files,
            ),
            hostId,
        )
        return decode(Session.serializer(), r).also { upsert(hostId, it) }
    }

    suspend fun send(hostId: String, sessionId: String, text: String, files: List<String> = emptyList()) {
        RelayClient.request("session.send", obj("session" to sessionId, "text" to text, "files" to files), hostId)
    }

    suspend fun slashCommands(hostId: String, sessionId: String): List<SlashCommand> {
        val r = RelayClient.request("session.commands", obj("session" to sessionId), hostId)
        return arr(r, "commands")?.mapNotNull { (it as? JsonObject)?.let { o -> decodeOrNull(SlashCommand.serializer(), o) } }
            ?: emptyList()
    }

    // ---- Pairing ----

    /** The relay pushes the new host list. */
    suspend fun pair(code: String) {
        RelayClient.request("relay.pair", obj("code" to code, "name" to Prefs.deviceName.value))
    }

    suspend fun renameHost(hostId: String, name: String) {
        RelayClient.request("relay.rename", obj("host" to hostId, "name" to name))
    }

    suspend fun unpair(hostId: String) {
        RelayClient.request("relay.unpair", obj("host" to hostId))
    }

    // ---- Files ----

    suspend fun fsList(hostId: String, path: String, showHidden: Boolean): FsListing =
        decode(FsListing.serializer(), RelayClient.request("fs.list", obj("path" to path, "hidden" to showHidden), hostId))

    suspend fun fsStat(hostId: String, path: String): FsStat =
        decode(FsStat.serializer(), RelayClient.request("fs.stat", obj("path" to path), hostId))

    suspend fun fsReadChunk(hostId: String, path: String, offset: Long, length: Int): FsChunk {
        val r = RelayClient.request("fs.read", obj("path" to path, "offset" to offset, "length" to length), hostId)
        return FsChunk(decodeChunkBytes(r), long_(r, "size") ?: 0L, r.bool("eof"))
    }

    /** Streams the file into [out] (at most [limit] bytes), reporting (done, total). [out] stays open. */
    suspend fun fsReadTo(
        hostId: String,
        path: String,
        out: OutputStream,
        limit: Long = Long.MAX_VALUE,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        var done = 0L
        while (done < limit) {
            val c = fsReadChunk(hostId, path, done, minOf(CHUNK.toLong(), limit - done).toInt())
            withContext(Dispatchers.IO) { writeBytesTo(out, c.bytes) }
            done += c.bytes.size
            onProgress(done, c.size)
            if (c.eof || c.bytes.isEmpty()) break
        }
    }

    /** Without [overwrite] an existing file is left alone and the call fails. */
    suspend fun fsWrite(hostId: String, path: String, bytes: ByteArray, overwrite: Boolean) {
        RelayClient.request("fs.write", obj("path" to path, "b64" to encodeBase64(bytes), "overwrite" to overwrite), hostId)
    }

    suspend fun fsMkdir(hostId: String, path: String) {
        RelayClient.request("fs.mkdir", obj("path" to path), hostId)
    }

    suspend fun fsRename(hostId: String, from: String, to: String) {
        RelayClient.request("fs.rename", obj("from" to from, "to" to to), hostId)
    }

    /** Folders are copied with their contents. */
    suspend fun fsCopy(hostId: String, from: String, to: String) {
        RelayClient.request("fs.copy", obj("from" to from, "to" to to), hostId)
    }

    /** A folder goes with all its contents. */
    suspend fun fsDelete(hostId: String, path: String, dir: Boolean) {
        RelayClient.request("fs.delete", obj("path" to path, "recursive" to dir), hostId)
    }

    // ---- Uploads ----

    /** A file picked on the phone; a negative size means unknown. */
    data class Picked(val uri: Uri, val name: String, val size: Long, val mime: String)

    fun describe(uri: Uri): Picked {
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        var size = -1L
        // Providers that cannot be asked leave the name from the uri and an unknown size.
        runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        if (!c.isNull(0)) name = c.getString(0)
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
        }
        return Picked(uri, name, size, app.contentResolver.getType(uri) ?: mimeFor(name))
    }

    /**
     * Uploads [p] into [destDir], or as an attachment of [sessionId] (or of a session still to be
     * started when both are null). Returns the file's path on the host.
     */
    suspend fun upload(
        hostId: String,
        p: Picked,
        sessionId: String? = null,
        destDir: String? = null,
        onProgress: (Float) -> Unit = {},
    ): String {
        // An unknown size is learned by copying the content to a temp file first.
        val staged = if (p.size < 0) withContext(Dispatchers.IO) { copyPicked(p) } else null
        try {
            val size = staged?.length() ?: p.size
            val r = RelayClient.request(
                "upload.begin",
                obj("name" to p.name, "size" to size, "dir" to destDir, "session" to sessionId, "overwrite" to false),
                hostId,
            )
            val id = r.str("id") ?: throw RelayException("error")
            val path = r.str("path") ?: throw RelayException("error")
            var done = false
            try {
                val input = withContext(Dispatchers.IO) { staged?.inputStream() ?: openUploadStream(p.uri) }
                    ?: throw RelayException("cannot read the picked file")
                input.use {
                    val buf = ByteArray(CHUNK)
                    var sent = 0L
                    while (true) {
                        val n = withContext(Dispatchers.IO) { readFully(buf, input) }
                        if (n > 0) {
                            RelayClient.request("upload.chunk", obj("id" to id, "offset" to sent, "b64" to encodeBase64(buf, n)), hostId)
                            sent += n
                            onProgress(if (size > 0) (sent.toFloat() / size).coerceAtMost(1f) else 1f)
                        }
                        if (n < buf.size) break
                    }
                }
                val end = RelayClient.request("upload.end", obj("id" to id), hostId)
                done = true
                return end.str("path") ?: path
            } finally {
                // A failed or cancelled upload leaves no half file behind.
                if (!done) withContext(NonCancellable) { finishUpload(false, id, hostId, path) }
            }
        } finally {
            staged?.delete()
        }
    }

    /** Bytes per fs.read and upload.chunk request. */
    private const val CHUNK = 512 * 1024
}
