/*
 * Decodes the "b64" string field of a JSON object using Base64 DEFAULT flags.
 */
package life.lazyfox.app.data

import android.util.Base64
import kotlinx.serialization.json.JsonObject

suspend fun decodeChunkBytes(r: JsonObject): ByteArray =
    Base64.decode(r.str("b64") ?: "", Base64.DEFAULT)
