package life.lazyfox.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// syncPending reconciles one session's pending perms and always clears the
// session's syncing mark when done.
internal suspend fun syncPending(settle: Boolean, hostId: String, sessionId: String, k: String) {
    try {
        if (settle) delay(1500)
        val s = Repo.session(hostId, sessionId) ?: return
        val others = Repo.perms.value.filterNot { it.hostId == hostId && it.sessionId == sessionId }
        // Only refetch when the perm list disagrees with the session's pending count.
        val found: List<Item>
        // The size difference is this session's current perm count; zero pending or a match skips
        // the fetch.
        if (s.pending > 0 && Repo.perms.value.size - others.size != s.pending) {
            val st = Repo.chats[k]
            if (st != null && st.isLoaded) {
                found = st.pending() // the loaded store already holds them
            } else {
                val r = runCatching {
                    // Only the last 200 sequence numbers are requested.
                    RelayClient.request("relay.history", obj("host" to hostId, "session" to sessionId,
                        "after" to (s.lastSeq - 200).coerceAtLeast(0L)))
                }.getOrNull() ?: return
                // Parse on the default dispatcher.
                found = withContext(Dispatchers.Default) { foundItems(r) }
            }
        } else return
        // Pending is re-read because it may have dropped during the delay or fetch; at zero the
        // perm list is left untouched.
        if ((Repo.session(hostId, sessionId)?.pending ?: 0) > 0) {
            Repo.setPerms(others + found.map { PendingPerm(hostId, sessionId, it) })
        }
    } finally { Repo.pendingSyncing.remove(k) }
}
