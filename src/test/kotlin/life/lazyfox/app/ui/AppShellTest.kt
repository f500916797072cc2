package life.lazyfox.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import life.lazyfox.app.MainActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.RelayEvent
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.stub.StandIn
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.nio.file.Files

/** The app as Robolectric starts it (App.onCreate, then MainActivity), pointed at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun relayAt(url: String) {
        Prefs.setRelayUrl(url)
        RelayClient.reconnect(ApplicationProvider.getApplicationContext())
    }

    // The relay's replies reach Repo on Dispatchers.Main, which runs only while the looper idles.
    private fun until(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun onboardingUntilPairedThenTheTabs() {
        // Repo outlives a test class: wait for this connection's own welcome, not an earlier one.
        var welcomed = false
        Repo.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            RelayClient.events.first { it is RelayEvent.Welcome }
            welcomed = true
        }
        relayAt(stand.url)
        until { welcomed }
        // A known, empty host list is the onboarding root: no tab bar.
        compose.onNodeWithText("Devices").assertDoesNotExist()
        Repo.act { Repo.pair(stand.code) }
        until { shown("Devices") }
        compose.onNodeWithText(stand.hosts[0].name).assertExists()
        // A toast shows, then hides again after 2.8 s.
        Repo.say("Paired")
        until { shown("Paired") }
        compose.mainClock.advanceTimeBy(3_500)
        until { !shown("Paired") }
    }

    @Test fun bannerWhileTheRelayIsDown() {
        // Nothing listens on a port just freed: the relay is down.
        relayAt("ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}/ws")
        // Shown only once the link has stayed down for 1.5 s.
        until { shown("Connecting to the relay…") }
        relayAt(stand.url)
        until { RelayClient.state.value == Conn.Online && !shown("Connecting to the relay…") }
    }

    companion object {
        private val stand by lazy { StandIn.start(root = Files.createTempDirectory("lazyfox").toFile()) }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
