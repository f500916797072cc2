package life.lazyfox.app.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/** Navigation state: the selected tab plus a stack of routes pushed above it. */
class Nav {
    /**
     * Home is the starting tab; the route stack starts empty.
     */
    var tab by mutableStateOf(Tab.Home)
    /**
     * A snapshot list, so pushes and pops recompose readers. The last element is the top route,
     * the one [back] removes.
     */
    val stack = mutableStateListOf<Route>()

    /** Pending new-session request, set by [startSession]. */
    var newSession by mutableStateOf<NewSessionArgs?>(null)
    /** Path for the Files tab to browse, if set. */
    var filesPath by mutableStateOf<String?>(null)

    /** Open exactly one session — never stack duplicates. Any prior session route is replaced. */
    fun openSession(hostId: String, sessionId: String, terminal: Boolean = false) {
        // Removes session routes at any depth, not just the top, so the stack holds at most one,
        // always on top.
        stack.removeAll { it is Route.SessionRoute }
        stack.add(Route.SessionRoute(hostId, sessionId, terminal))
    }

    /** Open pairing; never stacks — any existing pair route is replaced. [code] is an
     *  optional pairing code to start with; [relay] a relay URL the screen offers to use. */
    fun openPair(code: String? = null, relay: String? = null) {
        stack.removeAll { it is Route.PairRoute }
        stack.add(Route.PairRoute(code, relay))
    }
    /**
     * No de-duplication here: each call pushes another file route.
     */
    fun openFile(hostId: String, path: String, siblings: List<String> = emptyList(), mode: String = "") {
        stack.add(Route.FileRoute(hostId, path, siblings, mode))
    }
    /** Pop the top route. Returns true if it consumed one (false ⇒ caller should default). */
    fun back(): Boolean { if (stack.isEmpty()) return false; stack.removeAt(stack.lastIndex); return true }

    /** Request a new session on [hostId]; ignored when [hostId] is null. */
    fun startSession(hostId: String?, providerId: String? = null, cwd: String? = null, shell: Boolean = false) {
        // A null host leaves any earlier pending request as it was.
        if (hostId != null) {
            newSession = NewSessionArgs(hostId, providerId, cwd, shell)
        }
    }
}

/**
 * Has no default: reading it outside a provider throws "no nav".
 */
val LocalNav = staticCompositionLocalOf<Nav> { error("no nav") }

/** Tick counter provided to the composition; defaults to 0. */
val LocalTick = compositionLocalOf { 0 }
