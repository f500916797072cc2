/*
 * Serializable answer choice whose defaults let decoding omit either field.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AskOption(
    val label: String = "",
    val description: String = "",
)
