package life.lazyfox.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo

/**
 * A paged window over a host file, read in chunks of [PAGE] bytes. Line splitting, number assignment
 * and UTF-8 decoding run off the main thread, once per chunk, and produce `TextLine`s. Supports both
 * directions:
 *
 *  - [open](0) starts at the top; [open] at an arbitrary offset seeds a window there;
 *  - [openEnd] jumps to the final [PAGE];
 *  - [more] extends the window downward; [earlier] extends it upward.
 *
 * Once the window exceeds [MAX_LINES] lines it is trimmed to [KEEP_LINES] on the side away from the
 * extension.
 *
 * Line numbers are only assigned when the window was opened at offset 0; [digits] is 0 when the gutter
 * should be hidden. A file whose first [PIECE] bytes contain a NUL byte is flagged [binary].
 *
 * Concurrency: [mutex] serialises every fetch.
 *
 * [lines], [size], [loading], [error], [binary], [atStart], [atEnd] and [digits] are Compose state.
 */
class PagedText(
    private val hostId: String,
    private val path: String,
) {
    val lines = mutableStateListOf<TextLine>()

    var size by mutableLongStateOf(-1L)
        internal set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var binary by mutableStateOf(false)
        internal set
    var atStart by mutableStateOf(true)
        internal set
    var atEnd by mutableStateOf(false)
        internal set
    var digits by mutableStateOf(0)
        private set

    /** Window extents in bytes. */
    internal var start = 0L
    internal var end = 0L

    internal var head = EMPTY
    private var tail = EMPTY
    internal var firstNumber = 1
    internal var nextNumber = 1
    internal var midLine = false
    private val mutex = Mutex()

    private suspend fun locked(block: suspend () -> Unit) = mutex.withLock {
        loading = true
        try {
            block()
            // The error is cleared only after a fetch succeeds.
            error = null
        } catch (e: RelayException) {
            error = Repo.friendly(e.reason)
        } finally {
            loading = false
        }
    }

    /**
     * Runs a split off the main thread. The split sets the carried bytes and numbering, so its
     * result is always handed back and the window brought in line with them, even when the caller
     * is cancelled meanwhile.
     */
    private suspend fun <T> parse(block: () -> T): T =
        withContext(NonCancellable) { withContext(Dispatchers.Default) { block() } }

    /** Replaces the window with one seeded at [at] (0 = start of file). */
    suspend fun open(at: Long) = locked {
        val from = at.coerceAtLeast(0L)
        val c = Repo.fsReadChunk(hostId, path, from, PAGE)
        val parsed = parse {
            var data = c.bytes
            var base = from
            var head = EMPTY
            // A seed past offset 0 usually lands inside a line. The bytes up to the first newline
            // are held in `head` so that `earlier` can rejoin them with the start of that line.
            if (from > 0) {
                val nl = data.indexOf('\n'.code.toByte())
                if (nl >= 0) {
                    head = data.copyOfRange(0, nl)
                    data = data.copyOfRange(nl + 1, data.size)
                    base = from + nl + 1
                }
            }
            // Line numbers are unknown unless reading from offset 0, so 0 turns numbering off.
            firstNumber = if (from == 0L) 1 else 0
            nextNumber = firstNumber
            midLine = false
            val lines = split(data, base, c.eof, numbered = true)
            Triple(head, lines, from == 0L && c.bytes.take(PIECE).any { it.toInt() == 0 })
        }
        lines.clear()
        size = c.size
        start = from
        end = from + c.bytes.size
        head = parsed.first
        lines.addAll(parsed.second)
        if (from == 0L) binary = parsed.third
        atStart = from == 0L
        atEnd = c.eof
        updateDigits()
    }

    /** Jumps to the final [PAGE] of the file. */
    suspend fun openEnd() {
        // When the size is not known yet, a read at offset 0 is made first to learn it.
        if (size < 0) open(0L)
        open((size - PAGE).coerceAtLeast(0L))
    }

    /** Extends the window downward with the bytes after it. No-op at the end. */
    suspend fun more() = locked {
        if (atEnd) return@locked
        val c = Repo.fsReadChunk(hostId, path, end, PAGE)
        // An empty read also ends the file, so `atEnd` stops further reads.
        val eof = c.eof || c.bytes.isEmpty()
        // The carried tail bytes sit just before `end`, so offsets are counted from where they
        // begin.
        val base = end - tail.size
        val data = tail + c.bytes
        val appended = parse { split(data, base, eof, numbered = true) }
        size = c.size
        end += c.bytes.size
        lines.addAll(appended)
        atEnd = eof
        if (lines.size > MAX_LINES) {
            // Trim from the top, cutting at the start of a line rather than inside one.
            var drop = lines.size - KEEP_LINES
            // Skip continuation pieces so the window starts on the first piece of a line.
            while (drop < lines.size - 1 && lines[drop].cont) drop++
            if (firstNumber > 0) firstNumber += (0 until drop).count { !lines[it].cont }
            lines.removeRange(0, drop)
            start = lines.first().offset
            head = EMPTY
            atStart = false
        }
        updateDigits()
    }

    /** Extends the window upward: reads up to [PAGE] bytes ending at the current window and prepends them. */
    suspend fun earlier() = locked {
        if (start <= 0) { atStart = true; return@locked }
        val from = (start - PAGE).coerceAtLeast(0L)
        val c = Repo.fsReadChunk(hostId, path, from, (start - from).toInt())
        val base = from
        // The partial line kept in `head` is appended here, so it joins the line it belongs to.
        val data = c.bytes + head
        val parsed = parse {
            var body = data
            var carry = EMPTY
            var origin = base
            if (from > 0) {
                val nl = body.indexOf('\n'.code.toByte())
                // A partial first line becomes the new `head`, unless it is longer than MAX_CARRY.
                // In that case it stays visible.
                if (nl in 0..MAX_CARRY) { carry = body.copyOfRange(0, nl); body = body.copyOfRange(nl + 1, body.size); origin = base + nl + 1 }
            }
            head = carry
            val lines = ArrayList<TextLine>()
            // eof = true because the data stops just before the newline that ends this line, so
            // the last line is complete.
            splitInto(lines, Numberer(0, false), body, origin, eof = true)
            if (firstNumber > 0) {
                var n = firstNumber - lines.count { !it.cont }
                firstNumber = n
                lines.map { if (it.cont) it else TextLine(it.offset, it.text, n++, false) }
            } else lines
        }
        start = from
        lines.addAll(0, parsed)
        atStart = from == 0L
        if (lines.size > MAX_LINES) {
            var keep = KEEP_LINES
            // Cut at the first piece of a line. Afterwards `end` is at a line start, so the tail
            // and mid-line state are reset.
            while (keep < lines.size && lines[keep].cont) keep++
            if (keep < lines.size) {
                if (nextNumber > 0) nextNumber -= (keep until lines.size).count { !lines[it].cont }
                end = lines[keep].offset
                lines.removeRange(keep, lines.size)
                tail = EMPTY
                midLine = false
                atEnd = false
            }
        }
        updateDigits()
    }

    internal fun updateDigits() {
        // The gutter width comes from the largest number in use, with a minimum of 3 digits. For
        // example, 12345 gives 5.
        digits = if (firstNumber > 0 && nextNumber > 0) nextNumber.toString().length.coerceAtLeast(3) else 0
    }

    /** Splits `data` into lines, returning the completed lines; the unterminated remainder becomes `tail`. */
    internal fun split(data: ByteArray, base: Long, eof: Boolean, numbered: Boolean): List<TextLine> {
        val n = Numberer(if (numbered) nextNumber else 0, midLine)
        val out = ArrayList<TextLine>()
        tail = splitInto(out, n, data, base, eof)
        nextNumber = n.next
        midLine = n.mid
        return out
    }

    internal fun splitInto(out: MutableList<TextLine>, n: Numberer, data: ByteArray, base: Long, eof: Boolean): ByteArray {
        var ls = 0
        for (i in data.indices) if (data[i] == '\n'.code.toByte()) {
            emit(out, n, data, ls, i, base, complete = true); ls = i + 1
        }
        return when {
            eof -> { if (data.size - ls > 0) emit(out, n, data, ls, data.size, base, complete = true); EMPTY }
            // An unterminated remainder longer than MAX_CARRY is emitted as an incomplete piece
            // instead of being carried. Mid-line state stays set, so the next chunk continues that
            // line.
            data.size - ls > MAX_CARRY -> {
                val b = charBoundary(data, ls, data.size)
                emit(out, n, data, ls, b, base, complete = false)
                data.copyOfRange(b, data.size)
            }
            else -> data.copyOfRange(ls, data.size)
        }
    }

    private fun emit(out: MutableList<TextLine>, n: Numberer, data: ByteArray, from: Int, to: Int, base: Long, complete: Boolean) {
        var e = to
        if (complete && e > from && data[e - 1] == '\r'.code.toByte()) e--
        var at = from
        do {
            // Long lines are split into pieces of at most PIECE bytes. Only the first piece gets a
            // number; later pieces are marked as continuations.
            val cut = if (e - at <= PIECE) e else charBoundary(data, at, at + PIECE)
            val number = if (!n.mid && n.next != 0) n.next++ else 0
            out.add(TextLine(base + at, String(data, at, cut - at, Charsets.UTF_8), number, n.mid))
            n.mid = true
            at = cut
        } while (at < e)
        if (complete) n.mid = false
    }

    /** The boundary at or before `limit` that is not inside a multi-byte UTF-8 sequence. */
    private fun charBoundary(data: ByteArray, from: Int, limit: Int): Int {
        var b = limit
        // Back over UTF-8 continuation bytes (10xxxxxx), then over their lead byte (11xxxxxx), so
        // the cut falls before a multi-byte character. If that backs up to `from`, the cut is made
        // at `limit` anyway so each piece still advances.
        while (b > from + 1 && (data[b - 1].toInt() and 0xC0) == 0x80) b--
        if (b > from + 1 && (data[b - 1].toInt() and 0xC0) == 0xC0) b--
        return if (b <= from) limit else b
    }

    /** Position of the line at [index] as a fraction of the file size, for the scrollbar. */
    fun fraction(index: Int): Float {
        val l = lines.getOrNull(index) ?: return 0f
        return if (size > 0) (l.offset.toFloat() / size).coerceIn(0f, 1f) else 0f
    }

    internal class Numberer(var next: Int, var mid: Boolean)

    companion object {
        const val PAGE = 256 * 1024
        private const val PIECE = 4096
        private const val MAX_CARRY = 48 * 1024
        // Window trim thresholds, in lines.
        private const val MAX_LINES = 60_000
        private const val KEEP_LINES = 45_000
    }
}
