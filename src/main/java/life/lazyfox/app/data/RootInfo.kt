package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when name or path is absent.
 */
@Serializable data class RootInfo(val name: String = "", val path: String = "/")
