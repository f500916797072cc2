package life.lazyfox.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking

/**
 * On-disk block cache: one directory per (host, path, file version) under
 * `cacheDir/stream/`, holding `<block>.blk` files. New reads land as a
 * `*.tmp` then rename into place, so readers never see a partial block.
 */
class StreamCache private constructor(
    private val hostId: String,
    private val path: String,
    private val dir: File,
) {
    /** Total file size in bytes, or -1 until known (from a fetched chunk or the
     *  `size` file a previous read left behind). */
    @Volatile
    var size: Long = -1
        private set

    // One-block in-memory window: repeat reads of the last block skip the disk.
    private var lastIndex = -1L
    private var lastBlock: ByteArray? = null

    /**
     * The bytes of block [index] (a [BLOCK]-aligned chunk; short only for the
     * file's last block), from disk when previously fetched, else fetched over
     * the relay and persisted.
     */
    @Synchronized
    fun block(index: Long): ByteArray {
        // The cached array itself is returned, shared across callers.
        lastBlock?.let { if (index == lastIndex) return it }
        val f = File(dir, "$index.blk")
        val disk =
            if (!f.isFile || size < 0 || f.length() != expected(index)) null else f
        return if (disk != null) {
            disk.readBytes()
        } else {
            val c = try {
                runBlocking { Repo.fsReadChunk(hostId, path, index * BLOCK, BLOCK) }
            } catch (e: InterruptedException) {
                // Interrupts surface as InterruptedIOException, so callers handle only IOException
                // types.
                throw InterruptedIOException()
            } catch (e: RelayException) {
                throw IOException(Repo.friendly(e.reason))
            }
            if (size != c.size) {
                // Size changed under the cached name — drop the stale blocks
                // and record the new size.
                if (size >= 0) dir.listFiles()?.forEach { it.delete() }
                size = c.size
                runCatching { File(dir, "size").writeText(c.size.toString()) }
            }
            // Write failures are swallowed; the fetched bytes are still returned.
            runCatching {
                dir.mkdirs()
                val tmp = File(dir, "$index.tmp")
                tmp.writeBytes(c.bytes)
                tmp.renameTo(f)
            }
            c.bytes
        }.also { lastIndex = index; lastBlock = it }
    }

    // Expected on-disk length of block [index] for the current size.
    private fun expected(index: Long): Long =
        (size - index * BLOCK).coerceIn(0, BLOCK.toLong())

    /** Cached / total in [0, 1]. */
    fun cachedFraction(): Float {
        // Unknown or zero size reports 0 rather than dividing by zero.
        if (size <= 0) return 0f
        val have = dir.listFiles()?.filter { it.name.endsWith(".blk") }?.sumOf { it.length() } ?: 0L
        return (have.toFloat() / size).coerceIn(0f, 1f)
    }

    companion object {
        const val BLOCK = 512 * 1024
        const val MAX_BYTES = 384L * 1024 * 1024
        private lateinit var root: File
        private val open = HashMap<String, StreamCache>() // one instance per key

        /** Cache root — call once at app start. */
        fun init(ctx: Context) {
            root = File(ctx.cacheDir, "stream")
        }

        fun of(hostId: String, path: String, version: String): StreamCache = synchronized(open) {
            // A changed version yields a new key, so the file reads as a new one.
            val key = MessageDigest.getInstance("SHA-1")
                .digest("$hostId\n$path\n$version".toByteArray())
                .take(10).joinToString("") { "%02x".format(it) }
            open.getOrPut(key) {
                val dir = File(root, key).apply { mkdirs() }
                dir.setLastModified(System.currentTimeMillis())
                StreamCache(hostId, path, dir).also {
                    // A missing or unparsable size file leaves size at -1.
                    runCatching { it.size = File(dir, "size").readText().trim().toLong() }
                }
            }
        }
    }
}
