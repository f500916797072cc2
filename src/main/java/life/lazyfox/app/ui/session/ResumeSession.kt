/*
 * Builds a reusable handler that asks Repo to resume one session.
 */
package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo

/**
 * Each call launches a separate coroutine in scope.
 */
fun resumeSession(scope: CoroutineScope, hostId: String, sessionId: String): () -> Unit = {
    scope.launch { Repo.resume(hostId, sessionId) }
}
