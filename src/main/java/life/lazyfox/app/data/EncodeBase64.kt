package life.lazyfox.app.data

import android.util.Base64

/**
 * NO_WRAP keeps the output on one line, without the line breaks DEFAULT inserts.
 */
fun encodeBase64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)
