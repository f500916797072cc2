/*
 * Holds a provider's serializable metadata and model list, and selects the models a given terminal
 * may use; when decoding, only id is required and other fields fall back to these defaults.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Provider(
    val id: String,
    val name: String = "",
    val vendor: String = "",
    val detail: String = "",
    val terminals: List<String> = emptyList(),
    val skipDefault: Boolean = false,
    val models: List<ModelInfo> = emptyList(),
) {
    /** 声明了 [terminal] 的 model;terminals 为 null 的 model 视为可用于所有终端。 */
    fun modelsFor(terminal: String): List<ModelInfo> {
        // A model with an empty terminals list matches no terminal, and the original order of
        // models is kept.
        return models.filter { it.terminals?.contains(terminal) ?: true }
    }
}
