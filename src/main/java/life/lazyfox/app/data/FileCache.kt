package life.lazyfox.app.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// A local copy of whole remote files, keyed by host + path + size + mtime so it goes stale on its
// own when the host file changes. Downloads land in a `.part` sibling and rename into place,
// so a dropped transfer never leaves a half-written file in the cache.
object FileCache {
    private const val MAX_BYTES = 512L shl 20 // 512 MB on disk
    private lateinit var root: File
    private val locks = HashMap<String, Mutex>() // per-file, so two callers never fetch one file twice

    fun init(ctx: Context) {
        root = File(ctx.cacheDir, "files")
        Repo.scope.launch(Dispatchers.IO) {
            trim(root, MAX_BYTES)
            trim(File(ctx.cacheDir, "stream"), StreamCache.MAX_BYTES)
        }
    }

    fun keyOf(f: HostFile): String =
        MessageDigest.getInstance("SHA-1")
            .digest("${f.hostId}\n${f.path}\n${f.size}\n${f.mtime}".toByteArray())
            .take(10).joinToString("") { "%02x".format(it) }

    private fun fileOf(f: HostFile): File {
        val name = f.name.substringAfterLast('/')
        // Only the last path segment is kept, and blank, "." or ".." become "file", so the name
        // cannot leave its key directory.
        return File(File(root, keyOf(f)), name.takeUnless { it.isBlank() || it == "." || it == ".." } ?: "file")
    }

    fun peek(f: HostFile): File? = fileOf(f).takeIf { it.isFile && it.length() == f.size }

    // The cached copy, downloading it first. onProgress reports bytes downloaded so far of f.size.
    suspend fun fetch(f: HostFile, onProgress: (Long, Long) -> Unit = { _, _ -> }): File {
        val final = fileOf(f)
        // The map is shared across threads, so it is guarded while the per-path Mutex is found or
        // made.
        val lock = synchronized(locks) { locks.getOrPut(final.path) { Mutex() } }
        return lock.withLock {
            // Checked again under the lock, so a caller that waited on another's download gets
            // that file instead of fetching it twice. Stamping mtime forward is what trim uses to
            // keep recently used entries.
            peek(f)?.let { it.setLastModified(System.currentTimeMillis()); return@withLock it }
            withContext(Dispatchers.IO) { final.parentFile?.mkdirs() }
            val part = File(final.path + ".part")
            try {
                // Storage write failures are reported as a RelayException.
                try {
                    FileOutputStream(part).use { Repo.fsReadTo(f.hostId, f.path, it, onProgress = onProgress) }
                    if (!part.renameTo(final)) throw RelayException("cannot write to the phone's storage")
                } catch (e: IOException) {
                    throw RelayException(e.message ?: "cannot write to the phone's storage")
                }
            } finally {
                // After a successful rename the .part file is gone and this does nothing. On any
                // failure it removes the partial download.
                part.delete()
            }
            final
        }
    }

    // Stream f's bytes into out: straight from the cache when it's there, otherwise pulled from
    // the host as it downloads.
    suspend fun writeTo(f: HostFile, out: OutputStream, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        val cached = peek(f)
        if (cached != null) {
            withContext(Dispatchers.IO) { cached.inputStream().use { it.copyTo(out, 256 * 1024) } }
            onProgress(f.size, f.size)
        } else {
            Repo.fsReadTo(f.hostId, f.path, out, onProgress = onProgress)
        }
    }

    // Oldest first: fetch stamps a cache hit's mtime forward, which is what makes this LRU rather
    // than first-in-first-out.
    fun trim(dir: File, max: Long) {
        val files = dir.listFiles() ?: return
        data class E(val file: File, val size: Long, val mtime: Long)
        val entries = files.map { e ->
            val size = e.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
            /**
             * The newest time anywhere in the entry counts, so a touched inner file keeps its
             * whole directory.
             */
            val mtime = e.walkBottomUp().map { it.lastModified() }.maxOrNull() ?: 0L
            E(e, size, mtime)
        }
        var total = entries.sumOf { it.size }
        for (e in entries.sortedBy { it.mtime }) {
            if (total <= max) break
            // A failed delete leaves total unchanged, so the next-oldest entries are removed
            // instead.
            if (e.file.deleteRecursively()) total -= e.size
        }
    }
}
