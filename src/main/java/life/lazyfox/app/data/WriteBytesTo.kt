/*
 * Writes the whole byte array to the stream without closing it.
 */
package life.lazyfox.app.data

import java.io.OutputStream

fun writeBytesTo(out: OutputStream, bytes: ByteArray) = out.write(bytes)
