package life.lazyfox.app.data

import android.util.Log
import kotlinx.coroutines.delay
import okhttp3.WebSocket

/** Sends a ping and drops the socket if nothing arrives in time. */
private suspend fun probe(ws: WebSocket) {
    val sent = System.currentTimeMillis()
    ws.send("""{"t":"ping"}""")
    delay(6000L)
    // Cancel only if no reply came and ws is still the current socket.
    if (RelayClient.lastRx < sent && RelayClient.socket === ws) {
        Log.d("Relay", "no answer to probe")
        ws.cancel()
    }
}
