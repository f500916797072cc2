package life.lazyfox.app.ui.files

import kotlinx.serialization.json.JsonElement
import life.lazyfox.app.data.j
import life.lazyfox.app.data.jPretty

/** Pretty-prints [text] as JSON into static lines; null = not JSON (plain text). */
internal suspend fun parseTextLines(text: String): List<TextLine>? = try {
  // Any failure while parsing or pretty-printing returns null, so the caller shows plain text.
  val tree = j.parseToJsonElement(text)
  staticLines(jPretty.encodeToString(JsonElement.serializer(), tree))
} catch (e: Throwable) { null }
