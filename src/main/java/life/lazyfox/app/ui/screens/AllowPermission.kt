package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Repo

/**
 * Answers a pending permission with "Allow" and clears the sending
 * state afterwards, whether or not the answer went through.
 */
suspend fun allowPermission(perm: PendingPerm, sending: MutableState<Boolean>) {
    // Runs even if the call throws or is cancelled; the error still propagates.
    try { Repo.answerPermission(perm.hostId, perm.sessionId, perm.item.id, true) }
    finally { sending.value = false }
}
