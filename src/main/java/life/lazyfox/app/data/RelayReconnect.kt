package life.lazyfox.app.data

import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Give up the current link and reconnect now. */
private suspend fun reconnect(old: Job?, ctx: Context) {
    // Join the old job first so it has stopped before state resets.
    old?.cancelAndJoin()
    RelayClient.state.value = Conn.Idle
    RelayClient.start(ctx)
}
