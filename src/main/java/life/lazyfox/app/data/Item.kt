/*
 * Holds every kind of item in one serializable record, with fields for each kind defaulting to
 * empty so any item decodes from the same JSON shape. The streaming flag is left out of
 * serialization. Helpers derive whether the item awaits a reply, and read back answers and the
 * chosen plan label.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class Item(
    val id: String,

    val kind: String = "",
    val text: String = "",
    val files: List<FileRef> = emptyList(),
    val origin: String = "",

    val name: String = "",
    val tool: String = "",
    val title: String = "",
    val input: JsonElement? = null,

    val state: String = "",
    val output: String = "",

    val level: String = "",

    val questions: List<AskQuestion> = emptyList(),
    val answers: JsonObject? = null,
    val plan: String = "",
    val choices: List<PlanChoice> = emptyList(),
    val choice: String? = null,
    val feedback: String? = null,

    val ts: Long = 0L,
    @Transient
    val streaming: Boolean = false,
) {
    /**
     * True only when state is exactly "pending" and kind is in NEEDS_KINDS.
     */
    val needsAnswer: Boolean
        get() = state == "pending" && NEEDS_KINDS.contains(kind)

    /** The answer given to [question], flattened to text; arrays are joined with ", ". */
    fun answerTo(question: String): String {
        // Null answers, a missing key or a JSON null all yield an empty string.
        val a = answers?.get(question)
        return if (a == null || a is JsonNull) {
            ""
        } else if (a is JsonPrimitive) {
            a.content
        } else if (a is JsonArray) {
            // Nested arrays or objects inside the array keep their JSON text, so ["a",["b"]]
            // becomes a, ["b"].
            a.joinToString(", ") { (it as? JsonPrimitive)?.content ?: it.toString() }
        } else {
            // Objects come back as their JSON text.
            a.toString()
        }
    }

    /** Label of the chosen plan option, falling back to the raw choice key. */
    val chosenLabel: String
        get() = choices.firstOrNull { it.key == choice }?.label ?: choice ?: ""
}
