package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * A model a provider offers. A null terminals list means it fits every terminal; context is its
 * window in tokens, 0 when unknown.
 */
@Serializable
data class ModelInfo(
    val id: String,
    val label: String = "",
    val context: Long = 0L,
    val caps: Caps = Caps(),
    val terminals: List<String>? = null,
)
