/*
 * Holds a new-session request, which Nav.startSession stores only for non-null hosts.
 */
package life.lazyfox.app.ui

data class NewSessionArgs(
    val hostId: String,
    val providerId: String? = null,
    val cwd: String? = null,
    val shell: Boolean = false,
)
