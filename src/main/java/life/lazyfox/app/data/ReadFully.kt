package life.lazyfox.app.data

import java.io.InputStream

// readFully reads until the buffer is full or the stream ends, since
// InputStream.read may return fewer bytes than asked before EOF.
internal fun readFully(buf: ByteArray, input: InputStream): Int {
    var filled = 0
    while (filled < buf.size) {
        val n = input.read(buf, filled, buf.size - filled)
        if (n < 0) break
        filled += n
    }
    // A count below buf.size means the stream ended before the buffer filled.
    return filled
}
