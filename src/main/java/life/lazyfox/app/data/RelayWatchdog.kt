package life.lazyfox.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import okhttp3.WebSocket

/** Drops the socket if no welcome arrived in time. */
private suspend fun watchWelcome(welcomed: Ref.BooleanRef, ws: WebSocket) {
    delay(20000L)
    // Still false after 20 s means no welcome arrived; report it and drop.
    if (!welcomed.element) {
        RelayClient.lastError.value = "No answer from the relay"
        ws.cancel()
    }
}
