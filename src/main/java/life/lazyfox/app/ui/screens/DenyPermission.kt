package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Repo

/**
 * Answers a pending permission with "Deny" and clears the sending
 * state afterwards. Sibling to [allowPermission].
 */
suspend fun denyPermission(perm: PendingPerm, sending: MutableState<Boolean>) {
    // The flag resets on failure or cancellation too; exceptions are not swallowed.
    try { Repo.answerPermission(perm.hostId, perm.sessionId, perm.item.id, false) }
    finally { sending.value = false }
}
