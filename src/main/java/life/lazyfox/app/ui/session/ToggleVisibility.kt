package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session

private fun toggleVisibility(scope: CoroutineScope, hostId: String, sessionId: String, session: Session): () -> Unit = {
    scope.launch {
        // Flips the captured session's value, not whatever is currently stored.
        Repo.setVisible(hostId, sessionId, !session.visible)
    }
}
