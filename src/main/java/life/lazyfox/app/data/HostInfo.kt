/*
 * Describes a host as a serializable snapshot; every field has a default, so payloads missing
 * fields still decode, and two helpers look up terminals and providers by id.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HostInfo(
    val name: String = "",
    val os: String = "",
    val arch: String = "",
    val version: String = "",
    val root: Boolean = false,
    val display: Boolean = false,
    val home: String = "/",
    val user: String = "",
    val users: List<UserInfo> = emptyList(),
    val terminals: List<TerminalInfo> = emptyList(),
    val providers: List<Provider> = emptyList(),
    val roots: List<RootInfo> = emptyList(),
) {
    /**
     * With duplicate ids, the earliest list entry wins; a miss returns null instead of throwing.
     */
    fun terminal(id: String): TerminalInfo? = terminals.firstOrNull { it.id == id }
    fun provider(id: String?): Provider? = providers.firstOrNull { it.id == id }
}
