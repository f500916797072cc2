package life.lazyfox.app.tabs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.launch
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.stub.StandIn
import org.robolectric.Shadows.shadowOf

internal typealias Rule = AndroidComposeTestRule<*, MainActivity>

/** Idles the paused main looper, where the app's Repo work runs, until [done] holds. */
internal fun await(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "still waiting after $ms ms" }
        Thread.sleep(10)
    }
}

/** Points the started app at [stand] and pairs this (new, unknown) phone with its hosts. */
internal fun Rule.pairWith(stand: StandIn) {
    Prefs.setRelayUrl(stand.url)
    RelayClient.reconnect(activity)
    // An unknown phone is welcomed with no hosts; that tells this connection from an earlier one.
    await { RelayClient.state.value == Conn.Online && Repo.hostsKnown.value && Repo.hosts.value.isEmpty() }
    Repo.act { Repo.pair(stand.code) }
    await { Repo.sessionsLoaded.value.size == stand.hosts.size }
    waitForIdle()
}

/** Runs [block] in the app's scope, as the screens' actions do, and waits for its end. */
internal fun inApp(block: suspend () -> Unit) {
    var done = false
    Repo.scope.launch { try { block() } finally { done = true } }
    await { done }
}

internal fun Rule.openTab(label: String) {
    onNodeWithContentDescription(label).performClick()
    waitForIdle()
}

/** ARGB of the window's pixel at [x], [y] as drawn (needs GraphicsMode NATIVE). */
internal fun Rule.pixel(x: Int, y: Int): Int {
    val w = activity.window
    val shot = Bitmap.createBitmap(w.decorView.width, w.decorView.height, Bitmap.Config.ARGB_8888)
    var done = false
    PixelCopy.request(w, shot, { done = true }, Handler(Looper.getMainLooper()))
    while (!done) shadowOf(Looper.getMainLooper()).idle()
    return shot.getPixel(x, y)
}
