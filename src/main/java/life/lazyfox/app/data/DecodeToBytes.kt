package life.lazyfox.app.data

import android.util.Base64
import kotlinx.serialization.json.JsonObject

/**
 * Same decoding as decodeChunkBytes; invalid base64 throws IllegalArgumentException, which is not
 * caught here.
 */
suspend fun decodeToBytes(r: JsonObject): ByteArray =
    Base64.decode(r.str("b64") ?: "", Base64.DEFAULT)
