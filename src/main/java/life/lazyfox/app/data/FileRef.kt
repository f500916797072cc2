/*
 * Serializable path, name, mime and size record; omitted fields decode to defaults.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FileRef(
    val path: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0L,
)
