/*
 * Serializable question holding AskOption entries; defaults make each field optional when
 * decoding.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AskQuestion(
    val header: String = "",
    val question: String = "",
    val multi: Boolean = false,
    val options: List<AskOption> = emptyList(),
)
