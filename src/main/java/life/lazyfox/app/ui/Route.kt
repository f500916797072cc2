package life.lazyfox.app.ui

/**
 * Sealed, so a `when` over routes can be exhaustive without an else branch.
 */
sealed interface Route {
    data class SessionRoute(val hostId: String, val sessionId: String, val terminal: Boolean = false) : Route
    /** [code] = an optional pairing code to start with; [relay] = a relay URL offered by a pair link. */
    data class PairRoute(val code: String? = null, val relay: String? = null) : Route
    /** [siblings] = other paths shown alongside [path]; [mode] = how the file is opened. */
    data class FileRoute(val hostId: String, val path: String, val siblings: List<String> = emptyList(), val mode: String = "") : Route
}
