/*
 * Serializable user record; name and home default to empty strings.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val name: String = "",
    val home: String = "",
)
