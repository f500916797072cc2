package life.lazyfox.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The app's one Json: what the relay and the hosts send may carry keys this build does not know. */
val J = Json { ignoreUnknownKeys = true }

/** Indented output for showing JSON files. */
val jPretty = Json(J) { prettyPrint = true }

val EMPTY_OBJ = JsonObject(emptyMap())

/**
 * Builds a params object. A null value leaves the key out, so the relay sees it as not given;
 * lists become arrays and JSON elements pass as they are.
 */
fun obj(vararg kv: Pair<String, Any?>): JsonObject =
    JsonObject(kv.filter { it.second != null }.associate { (k, v) -> k to toJson(v) })

private fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

// Getters: a missing key, JSON null or a value of another type all read as null. The extension
// forms carry their own JVM names, since on the JVM they have the same signature as the others.
fun obj(o: JsonObject, key: String): JsonObject? = o[key] as? JsonObject
@JvmName("objOf")
fun JsonObject.obj(key: String): JsonObject? = obj(this, key)
fun arr(o: JsonObject, key: String): JsonArray? = o[key] as? JsonArray
fun str(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
@JvmName("strOf")
fun JsonObject.str(key: String): String? = str(this, key)
fun long_(o: JsonObject, key: String): Long? = (o[key] as? JsonPrimitive)?.longOrNull
fun int_(o: JsonObject, key: String): Int? = (o[key] as? JsonPrimitive)?.intOrNull

/** A missing or non-boolean value reads as false. */
fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
