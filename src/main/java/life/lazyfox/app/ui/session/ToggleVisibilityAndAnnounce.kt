package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session

fun toggleVisibilityAndAnnounce(scope: CoroutineScope, hostId: String, sessionId: String, session: Session, host: Host?) {
    scope.launch {
        // A toggle the host did not apply was already told by a toast, and is not announced.
        if (!Repo.setVisible(hostId, sessionId, !session.visible)) return@launch
        // session is the pre-toggle snapshot, so the negation is the new state; a null host reads
        // "the device".
        val msg = if (!session.visible) "Shown on ${host?.name ?: "the device"}"
                  else "Hidden from the device screen"
        Repo.say(msg)
    }
}
