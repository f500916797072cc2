package life.lazyfox.app.data

import android.util.Base64

/**
 * NO_WRAP keeps the output on one line, without the line breaks DEFAULT inserts.
 */
fun encodeBase64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)

// encodeBase64 encodes only the first n bytes of buf, without line wraps.
internal fun encodeBase64(buf: ByteArray, n: Int): String =
    Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)
