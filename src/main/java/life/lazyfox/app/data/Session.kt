/*
 * Holds one session's state as a serializable record, plus read-only properties derived from its
 * status, origin, title and working directory.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so kotlinx.serialization can decode input that leaves those
 * fields out.
 */
@Serializable
data class Session(
    val id: String,
    val title: String = "",
    val terminal: String = "",
    val provider: String? = null,
    val model: String? = null,
    val cwd: String = "",
    val user: String = "",
    val skipPermissions: Boolean = false,
    val visible: Boolean = false,
    val status: String = "idle",
    val pending: Int = 0,
    val preview: String = "",
    val lastSeq: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val exitCode: Int? = null,
    val chat: Boolean = true,
    val resumable: Boolean = false,
    /** Where the session was made: "phone" or "desktop". */
    val origin: String = "phone",
) {
    /**
     * Any status other than "exited" counts as live, including unrecognized strings.
     */
    val live: Boolean get() = status != "exited"
    val fromDesktop: Boolean get() = origin == "desktop"
    /**
     * Uses title, then cwd's last path segment, then "Session"; for example, cwd "/home/a/proj"
     * gives "proj", while "/home/a/" yields a blank segment and so "Session".
     */
    val displayTitle: String
        get() = title.ifBlank { cwd.substringAfterLast('/').ifBlank { "Session" } }
}
