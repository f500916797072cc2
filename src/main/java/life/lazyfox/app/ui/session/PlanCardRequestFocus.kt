package life.lazyfox.app.ui.session

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring any failure. */
internal fun planCardRequestFocus(requester: FocusRequester) {
    // Throws if no focus target uses this requester yet; ignored here.
    runCatching { requester.requestFocus() }
}
