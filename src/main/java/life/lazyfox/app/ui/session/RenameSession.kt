/*
 * Builds a reusable handler that asks Repo to rename one session.
 */
package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo

/**
 * The name is fixed when the handler is built, not read each time it runs.
 */
internal fun renameSession(scope: CoroutineScope, hostId: String, sessionId: String, name: String): () -> Unit = {
    scope.launch { Repo.renameSession(hostId, sessionId, name) }
}
