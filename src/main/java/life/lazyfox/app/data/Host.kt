/*
 * Holds one paired host's identity and status as a serializable record.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding, and any omitted field falls back to an empty string, false or
 * zero.
 */
@Serializable
data class Host(
    val id: String,
    val name: String = "",
    val os: String = "",
    val arch: String = "",
    val version: String = "",
    val online: Boolean = false,
    val pairedAt: Long = 0,
    val lastSeen: Long = 0,
)
