/*
 * Stand-in for one of the user's computers (a host), NOT part of the app; StandIn.kt routes the
 * phone's requests to it. Its files are a real folder on this machine: fs.* and upload.* list,
 * read, write, copy, move and delete there (paths outside the folder fail). Sessions live in
 * memory.
 *
 * Chat: the provider "echo" answers each message from what was sent, streamed as deltas then
 * logged as one text item: model "reverse" sends the text back reversed; any other model replies
 * "<n> words: <the words in reverse order>".
 * A message "/perm <command>" raises a pending `perm` item, "/ask <question>" an `ask` item
 * (options Yes/No) and "/plan <plan>" a `plan` item (choices approve/revise); the turn waits
 * until `session.answer` settles it.
 * Terminal sessions (terminal "shell", and term.open on any session) run the input through a real
 * `sh` in the session's folder; its output comes back as `term` events, and the grid set by term.open
 * or term.resize as `term.size`. Session and item ids start with the host's id, as no two computers
 * share one.
 */
package life.lazyfox.stub

import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject

class StandInHost(private val relay: StandIn, val id: String, folder: File, index: Int) {
    val root: File = folder.apply { mkdirs() }.canonicalFile
    var name = (runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "localhost") +
        if (index > 0) "-${index + 1}" else ""
    @Volatile var online = true
    /** False: the host reports no provider, as a computer with no agent CLI installed does. */
    @Volatile var providers = true
    var lastSeen = System.currentTimeMillis()
    private val pairedAt = lastSeen
    private val user = System.getProperty("user.name") ?: "user"
    private val sessions = LinkedHashMap<String, Sim>()
    /** Files being uploaded, by upload id; the bytes go straight to their final place. */
    private val uploads = HashMap<String, File>()
    private var next = 0
    /** Keys that replace those of host.info, so a test can describe another kind of machine. */
    @Volatile var infoPatch: Map<String, kotlinx.serialization.json.JsonElement> = emptyMap()
    private val turns = Executors.newCachedThreadPool { r -> Thread(r, "stand-in $id").apply { isDaemon = true } }

    private inner class Sim(
        val id: String,
        val terminal: String,
        val provider: String?,
        val model: String?,
        val cwd: File,
        val user: String,
        val skip: Boolean,
        val chat: Boolean,
    ) {
        var title = ""
        var visible = false
        var status = "idle"
        var preview = ""
        var exitCode: Int? = null
        val createdAt = System.currentTimeMillis()
        var updatedAt = createdAt
        val log = ArrayList<JsonObject>()
        /** Pending perm/ask/plan items by id. */
        val waiting = LinkedHashMap<String, JsonObject>()
        /** Text of the reply being streamed, by item id (history's `live`). */
        val live = LinkedHashMap<String, String>()
        /** Bumped by interrupt/kill so a running turn stops at its next step. */
        var turnNo = 0
        var shell: Process? = null
        var screen = ByteArray(0)
        var cols = 80
        var rows = 24

        fun json() = jo(
            "id" to id, "title" to title, "terminal" to terminal, "provider" to provider, "model" to model,
            "cwd" to cwd.path, "user" to user, "skipPermissions" to skip, "visible" to visible, "status" to status,
            "pending" to waiting.size, "preview" to preview, "lastSeq" to log.size, "createdAt" to createdAt,
            "updatedAt" to updatedAt, "exitCode" to exitCode, "chat" to chat,
            "resumable" to (chat && status == "exited"), "origin" to "phone",
        )
    }

    fun json() = jo(
        "id" to id, "name" to name, "os" to System.getProperty("os.name"), "arch" to System.getProperty("os.arch"),
        "version" to VERSION, "online" to online, "pairedAt" to pairedAt, "lastSeen" to lastSeen,
    )

    private fun info() = jo(
        "name" to name, "os" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
        "arch" to System.getProperty("os.arch"), "version" to VERSION, "root" to (user == "root"),
        "display" to (System.getenv("DISPLAY") != null), "home" to root.path, "user" to user,
        "users" to listOf(jo("name" to user, "home" to root.path)),
        "terminals" to listOf(
            jo("id" to "echo", "name" to "Echo", "version" to VERSION, "chat" to true),
            jo("id" to "shell", "name" to "sh", "chat" to false),
        ),
        "providers" to if (!providers) emptyList() else listOf(
            jo(
                "id" to "echo", "name" to "Echo", "vendor" to "stand-in", "detail" to "replies from what you send",
                "terminals" to listOf("echo"),
                "models" to listOf(
                    jo("id" to "words", "label" to "Word count", "context" to 8192, "caps" to jo("image" to true, "pdf" to true)),
                    jo("id" to "reverse", "label" to "Reverse", "context" to 4096, "caps" to jo()),
                ),
            ),
        ),
        "roots" to listOf(jo("name" to root.name, "path" to root.path)),
    )

    @Synchronized
    fun call(m: String, p: JsonObject): JsonObject = when (m) {
        "host.info", "host.rescan" -> JsonObject(info() + infoPatch)
        "session.list" -> jo("sessions" to sessions.values.map { it.json() })
        "session.start" -> start(p)
        "session.send" -> jo().also { send(sim(p), p.s("text") ?: "", files(p)) }
        "session.commands" -> jo("commands" to listOf("perm" to "command", "ask" to "question", "plan" to "plan").map {
            jo("name" to it.first, "description" to "Raise a pending ${it.first} item", "hint" to "<${it.second}>")
        })
        "session.answer" -> jo().also { answer(sim(p), p) }
        "session.interrupt" -> jo().also { sim(p).let { s -> stopTurn(s, "interrupted"); changed(s) } }
        "session.kill" -> jo().also {
            val s = sim(p)
            stopTurn(s, "killed")
            s.shell?.destroy()
            s.status = "exited"; s.exitCode = 0
            changed(s)
        }
        "session.resume" -> sim(p).let { s -> s.status = "idle"; s.exitCode = null; changed(s); s.json() }
        "session.remove" -> jo().also {
            val s = sim(p)
            s.turnNo++; s.shell?.destroy()
            sessions.remove(s.id)
            relay.emit(this, s.id, null, "session.gone", jo("id" to s.id))
        }
        "session.rename" -> jo().also { sim(p).let { s -> s.title = p.s("title") ?: ""; changed(s) } }
        "session.visible" -> jo().also { sim(p).let { s -> s.visible = p.b("visible"); changed(s) } }
        "session.sub", "session.unsub", "term.close" -> jo().also { sim(p) }
        "term.open" -> sim(p).let { s ->
            shell(s)
            p.l("cols")?.let { s.cols = it.toInt() }
            p.l("rows")?.let { s.rows = it.toInt() }
            JsonObject(sized(s) + jo("b64" to b64(s.screen)))
        }
        "term.input" -> jo().also {
            val s = sim(p)
            val input = Base64.getDecoder().decode(p.s("b64") ?: "")
            // No tty here: echo what was typed and turn Enter's CR into the LF sh reads.
            output(s, String(input).replace("\r", "\r\n").toByteArray())
            shell(s).outputStream.apply { write(String(input).replace('\r', '\n').toByteArray()); flush() }
        }
        "term.resize" -> sim(p).let { s ->
            s.cols = p.l("cols")?.toInt() ?: s.cols
            s.rows = p.l("rows")?.toInt() ?: s.rows
            sized(s)
        }
        "fs.list" -> {
            val dir = existing(p.s("path"))
            if (!dir.isDirectory) throw Fail("not a folder")
            val all = dir.listFiles().orEmpty().filter { p.b("hidden") || !it.name.startsWith(".") }
            jo("path" to dir.path, "parent" to dir.parent.takeIf { dir != root }, "entries" to all.map(::entry))
        }
        "fs.stat" -> existing(p.s("path")).let { f ->
            jo(
                "path" to f.path, "dir" to f.isDirectory, "size" to size(f), "mtime" to f.lastModified(),
                "mode" to mode(f), "mime" to (if (f.isDirectory) "" else URLConnection.guessContentTypeFromName(f.name) ?: ""),
            )
        }
        "fs.read" -> {
            val f = existing(p.s("path"))
            if (f.isDirectory) throw Fail("is a folder")
            val offset = p.l("offset") ?: 0L
            val len = (p.l("length") ?: CHUNK).coerceIn(0L, 4L * CHUNK).toInt()
            RandomAccessFile(f, "r").use { raf ->
                val buf = ByteArray(len.coerceAtMost((raf.length() - offset).coerceAtLeast(0L).toInt()))
                raf.seek(offset)
                raf.readFully(buf)
                jo("b64" to b64(buf), "size" to raf.length(), "eof" to (offset + buf.size >= raf.length()))
            }
        }
        "fs.write" -> jo().also {
            val f = file(p.s("path"))
            if (f.exists() && !p.b("overwrite")) throw Fail("exists")
            if (f.isDirectory) throw Fail("is a folder")
            if (f.parentFile?.isDirectory != true) throw Fail("not found")
            f.writeBytes(Base64.getDecoder().decode(p.s("b64") ?: ""))
        }
        "fs.mkdir" -> jo().also {
            val f = file(p.s("path"))
            if (f.exists()) throw Fail("exists")
            f.mkdirs()
        }
        "fs.rename" -> jo().also {
            val from = existing(p.s("from"))
            val to = free(p.s("to"))
            if (inside(to, from)) throw Fail("cannot move a folder into itself")
            Files.move(from.toPath(), to.toPath())
        }
        "fs.copy" -> jo().also {
            val from = existing(p.s("from"))
            val to = free(p.s("to"))
            if (inside(to, from)) throw Fail("cannot copy a folder into itself")
            from.copyRecursively(to)
        }
        "fs.delete" -> jo().also {
            val f = existing(p.s("path"))
            if (f == root) throw Fail("cannot delete the shared folder")
            if (f.isDirectory && p.b("recursive")) f.deleteRecursively() else Files.delete(f.toPath())
        }
        "upload.begin" -> {
            val name = File(p.s("name") ?: throw Fail("no name")).name
            val dir = p.s("dir")?.let { existing(it) }
                ?: File(root, ".lazyfox/uploads/${p.s("session") ?: "new-${++next}"}").apply { mkdirs() }
            if (!dir.isDirectory) throw Fail("not a folder")
            var target = File(dir, name)
            // Without overwrite an existing name becomes "name (2).ext", "name (3).ext", …
            var n = 1
            while (!p.b("overwrite") && target.exists()) {
                target = File(dir, "${name.substringBeforeLast('.')} (${++n})" +
                    (if ('.' in name) "." + name.substringAfterLast('.') else ""))
            }
            target.writeBytes(ByteArray(0))
            val up = "up${++next}"
            uploads[up] = target
            jo("id" to up, "path" to target.path)
        }
        "upload.chunk" -> jo().also {
            val f = uploads[p.s("id")] ?: throw Fail("not found")
            RandomAccessFile(f, "rw").use { raf ->
                raf.seek(p.l("offset") ?: raf.length())
                raf.write(Base64.getDecoder().decode(p.s("b64") ?: ""))
            }
        }
        "upload.end" -> jo("path" to (uploads.remove(p.s("id")) ?: throw Fail("not found")).path)
        else -> throw Fail("unknown method")
    }

    /** The event log of a session for relay.history (read by the relay, kept here). */
    @Synchronized
    fun history(session: String?, after: Long?, before: Long?, limit: Int?): JsonObject {
        val s = sessions[session] ?: throw Fail("not found")
        val events = when {
            after != null -> s.log.drop(after.toInt().coerceIn(0, s.log.size))
            before != null -> s.log.take((before - 1).toInt().coerceIn(0, s.log.size)).takeLast(limit ?: PAGE)
            else -> s.log.takeLast(limit ?: PAGE)
        }
        return jo(
            "events" to events, "lastSeq" to s.log.size,
            "live" to s.live.map { jo("id" to it.key, "kind" to "text", "text" to it.value) },
        )
    }

    @Synchronized
    fun close() {
        sessions.values.forEach { it.shell?.destroy() }
        turns.shutdownNow()
    }

    private fun sim(p: JsonObject) = sessions[p.s("session")] ?: throw Fail("not found")

    private fun start(p: JsonObject): JsonObject {
        val cwd = existing(p.s("cwd") ?: root.path)
        if (!cwd.isDirectory) throw Fail("not a folder")
        val shell = p.b("shell") || p.s("terminal") == "shell"
        val s = Sim(
            "$id-s${++next}", if (shell) "shell" else p.s("terminal") ?: "echo",
            if (shell) null else p.s("provider") ?: "echo", if (shell) null else p.s("model"),
            cwd, p.s("user") ?: user, p.b("skipPermissions"), !shell,
        )
        s.visible = p.b("visible")
        sessions[s.id] = s
        if (shell) shell(s)
        changed(s)
        p.s("prompt")?.takeIf { it.isNotBlank() }?.let { send(s, it, files(p)) }
        return s.json()
    }

    private fun files(p: JsonObject) = (p["files"] as? kotlinx.serialization.json.JsonArray).orEmpty()
        .mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }

    /** Appends a logged event (consecutive seq from 1) and sends it on. */
    private fun log(s: Sim, e: String, d: JsonObject) {
        val seq = s.log.size + 1L
        s.log += jo("seq" to seq, "e" to e, "d" to d, "ts" to System.currentTimeMillis())
        relay.emit(this, s.id, seq, e, d)
    }

    private fun changed(s: Sim) {
        s.updatedAt = System.currentTimeMillis()
        relay.emit(this, s.id, null, "session", s.json())
    }

    private fun send(s: Sim, text: String, files: List<String>) {
        if (!s.chat) throw Fail("not a chat session")
        if (s.status == "exited") throw Fail("session exited")
        val refs = files.map { File(it) }.map {
            jo("path" to it.path, "name" to it.name, "mime" to (URLConnection.guessContentTypeFromName(it.name) ?: ""), "size" to it.length())
        }
        val now = System.currentTimeMillis()
        log(s, "item", jo("id" to "$id-i${++next}", "kind" to "user", "text" to text, "files" to refs, "origin" to "phone", "ts" to now))
        log(s, "turn", jo("state" to "start"))
        s.status = "busy"
        changed(s)
        val turn = ++s.turnNo
        val rid = "$id-i${++next}"
        val ask = Regex("^/(perm|ask|plan)\\b\\s*(.*)", RegexOption.DOT_MATCHES_ALL).find(text.trim())
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val reply = when {
            ask != null -> "Asking you first: ${ask.groupValues[2]}"
            s.model == "reverse" -> text.reversed()
            else -> "${words.size} words: ${words.reversed().joinToString(" ")}"
        }
        turns.execute {
            // Streams the reply a word at a time; each step checks the turn was not stopped.
            for ((i, w) in reply.split(" ").withIndex()) {
                Thread.sleep(STEP_MS)
                synchronized(this) {
                    if (s.turnNo != turn) return@execute
                    val piece = if (i == 0) w else " $w"
                    s.live[rid] = (s.live[rid] ?: "") + piece
                    relay.emit(this, s.id, null, "delta", jo("id" to rid, "text" to piece, "kind" to "text"))
                }
            }
            synchronized(this) {
                if (s.turnNo != turn) return@execute
                s.live.remove(rid)
                log(s, "item", jo("id" to rid, "kind" to "text", "text" to reply, "ts" to System.currentTimeMillis()))
                s.preview = reply
                if (ask == null) return@synchronized endTurn(s)
                val arg = ask.groupValues[2]
                val pid = "$id-i${++next}"
                val item = when (ask.groupValues[1]) {
                    "perm" -> jo("id" to pid, "kind" to "perm", "tool" to "Bash", "title" to "Run $arg", "input" to jo("command" to arg))
                    "ask" -> jo("id" to pid, "kind" to "ask", "questions" to listOf(jo(
                        "header" to "Question", "question" to arg, "multi" to false,
                        "options" to listOf(jo("label" to "Yes"), jo("label" to "No")),
                    )))
                    else -> jo("id" to pid, "kind" to "plan", "plan" to arg, "choices" to listOf(
                        jo("key" to "approve", "label" to "Approve"), jo("key" to "revise", "label" to "Keep planning"),
                    ))
                }.let { JsonObject(it + jo("state" to "pending", "ts" to System.currentTimeMillis())) }
                s.waiting[pid] = item
                log(s, "item", item)
                s.status = "waiting"
                changed(s)
            }
        }
    }

    private fun answer(s: Sim, p: JsonObject) {
        val item = s.waiting.remove(p.s("id")) ?: throw Fail("not found")
        val settled = when (item.s("kind")) {
            "perm" -> jo("state" to if (p.b("allow")) "allowed" else "denied")
            "ask" -> jo("state" to "answered", "answers" to p["answers"])
            else -> jo("state" to "answered", "choice" to p.s("choice"), "feedback" to p.s("feedback"))
        }
        log(s, "item", JsonObject(item + settled))
        if (s.waiting.isEmpty()) endTurn(s) else changed(s)
    }

    /** Stops a running turn: pending items are settled as [state] and the turn ends. */
    private fun stopTurn(s: Sim, state: String) {
        if (s.status != "busy" && s.status != "waiting") return
        s.turnNo++
        s.live.clear()
        for (item in s.waiting.values) log(s, "item", JsonObject(item + jo("state" to state)))
        s.waiting.clear()
        log(s, "turn", jo("state" to state))
        s.status = "idle"
    }

    private fun endTurn(s: Sim) {
        log(s, "turn", jo("state" to "end"))
        s.status = "idle"
        changed(s)
    }

    /** The session's `sh`, started on first use; output is kept for a replay and sent as `term`. */
    private fun shell(s: Sim): Process {
        s.shell?.takeIf { it.isAlive }?.let { return it }
        val proc = ProcessBuilder("sh").directory(s.cwd).redirectErrorStream(true).start()
        s.shell = proc
        Thread({
            val buf = ByteArray(4096)
            while (true) {
                val n = runCatching { proc.inputStream.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                synchronized(this) { output(s, String(buf, 0, n).replace("\n", "\r\n").toByteArray()) }
            }
            val code = proc.waitFor()
            synchronized(this) {
                if (!s.chat && s.shell === proc && sessions[s.id] === s) {
                    s.status = "exited"; s.exitCode = code
                    changed(s)
                }
            }
        }, "stand-in sh ${s.id}").apply { isDaemon = true }.start()
        return proc
    }

    /** The terminal's grid, sent as `term.size` to the phones that opened it. */
    private fun sized(s: Sim) = jo("cols" to s.cols, "rows" to s.rows).also { relay.emit(this, s.id, null, "term.size", it) }

    private fun output(s: Sim, bytes: ByteArray) {
        s.screen = (s.screen + bytes).takeLast(SCREEN)
        relay.emit(this, s.id, null, "term", jo("b64" to b64(bytes)))
    }

    /** A path inside this host's folder (relative ones from the folder). */
    private fun file(path: String?): File {
        val f = File(path ?: throw Fail("no path")).let { if (it.isAbsolute) it else File(root, it.path) }.canonicalFile
        if (f != root && !inside(f, root)) throw Fail("outside the shared folder")
        return f
    }

    private fun existing(path: String?) = file(path).also { if (!it.exists()) throw Fail("not found") }
    private fun free(path: String?) = file(path).also { if (it.exists()) throw Fail("exists") }
    private fun inside(f: File, dir: File) = f.path.startsWith(dir.path + File.separator)

    private fun entry(f: File) = jo(
        "name" to f.name, "dir" to f.isDirectory, "size" to size(f), "mtime" to f.lastModified(), "mode" to mode(f),
        "link" to runCatching { Files.readSymbolicLink(f.toPath()).toString() }.getOrNull(),
    )

    private fun size(f: File) = if (f.isDirectory) 0L else f.length()

    private fun mode(f: File): String = (if (f.isDirectory) "d" else "-") + runCatching {
        PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath(), LinkOption.NOFOLLOW_LINKS))
    }.getOrDefault("")

    private fun ByteArray.takeLast(n: Int) = if (size <= n) this else copyOfRange(size - n, size)

    private companion object {
        const val VERSION = "stand-in"
        const val CHUNK = 512L * 1024
        const val PAGE = 300
        const val STEP_MS = 20L
        const val SCREEN = 64 * 1024
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    }
}
