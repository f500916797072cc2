package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * One row of a folder listing. Only name is required; link is the target of a symbolic link.
 */
@Serializable
data class FsEntry(
    val name: String,
    val dir: Boolean = false,
    val size: Long = 0,
    val mtime: Long = 0,
    val mode: String = "",
    val link: String? = null,
)
