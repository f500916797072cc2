/*
 * Builds a handler that removes one session through Repo and then navigates back, all inside
 * runAct.
 */
package life.lazyfox.app.ui.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.runAct
import life.lazyfox.app.ui.Nav

internal fun removeSessionAndBack(scope: CoroutineScope, hostId: String, sessionId: String, nav: Nav): () -> Unit = {
    scope.launch {
        // runAct turns the throw into a toast.
        runAct {
            Repo.remove(hostId, sessionId)
            // This comes after remove, so a failed removal throws before nav.back and the screen
            // stays open.
            nav.back()
        }
    }
}
