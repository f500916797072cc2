/*
 * Builds a reusable handler that asks Repo to interrupt one session.
 */
package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo

/**
 * Nothing runs until the returned lambda is invoked, and then each call launches its own
 * coroutine.
 */
internal fun interrupt(scope: CoroutineScope, hostId: String, sessionId: String): () -> Unit = {
    scope.launch { Repo.interrupt(hostId, sessionId) }
}
