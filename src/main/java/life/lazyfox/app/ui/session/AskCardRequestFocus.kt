package life.lazyfox.app.ui.session

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring any failure. */
internal fun askCardRequestFocus(requester: FocusRequester) {
    // requestFocus throws while the requester is attached to no focus target.
    runCatching { requester.requestFocus() }
}
