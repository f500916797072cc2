/*
 * Serializable set of four content flags; omitted fields decode as false.
 */
package life.lazyfox.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Caps(
    val image: Boolean = false,
    val pdf: Boolean = false,
    val audio: Boolean = false,
    val video: Boolean = false,
)
