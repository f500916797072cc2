/*
 * Builds a reusable handler that asks Repo to kill one session.
 */
package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo

/**
 * The launched Job is dropped, so the caller cannot await or cancel it.
 */
internal fun killSession(scope: CoroutineScope, hostId: String, sessionId: String): () -> Unit = {
    scope.launch { Repo.kill(hostId, sessionId) }
}
