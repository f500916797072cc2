package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Stores [session] in the screen-level [menu] state slot.
 */
internal fun SetMenuSession(
    session: HostSession,
    menu: MutableState<HostSession?>,
) {
    // Overwrites any session already stored, so the slot holds at most one.
    menu.value = session
}
