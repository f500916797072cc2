/*
 * Serializable terminal description; every field except id has a default.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TerminalInfo(
    val id: String,
    val name: String = "",
    val version: String = "",
    val chat: Boolean = true,
)
