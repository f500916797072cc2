package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * A folder's entries; a null parent means the host gave none and callers work it out from the path.
 */
@Serializable
data class FsListing(
    val path: String = "",
    val parent: String? = null,
    val entries: List<FsEntry> = emptyList(),
)
