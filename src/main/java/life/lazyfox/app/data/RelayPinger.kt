package life.lazyfox.app.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.WebSocket

/** Detect a socket that stops reading without saying so. */
private suspend fun CoroutineScope.pinger(ws: WebSocket) {
    while (isActive) {
        delay(15000L)
        val sent = System.currentTimeMillis()
        ws.send("""{"t":"ping"}""")
        delay(10000L)
        // Any frame received since the ping counts, not only a reply; otherwise cancel and stop
        // pinging.
        if (RelayClient.lastRx < sent) {
            Log.d("Relay", "dead link")
            ws.cancel()
            return
        }
    }
}
