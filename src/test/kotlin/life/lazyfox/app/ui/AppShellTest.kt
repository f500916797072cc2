package life.lazyfox.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.stub.StandIn
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/** The app as Robolectric starts it (App.onCreate, then MainActivity), pointed at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun useStandIn() {
        Prefs.setRelayUrl(stand.url)
        RelayClient.reconnect(ApplicationProvider.getApplicationContext())
    }

    @Test fun onboardingUntilPairedThenTheTabs() {
        useStandIn()
        compose.waitUntil(10_000) { Repo.hostsKnown.value }
        // A known, empty host list is the onboarding root: no tab bar.
        compose.onNodeWithText("Devices").assertDoesNotExist()
        Repo.act { Repo.pair(stand.code) }
        compose.waitUntil(10_000) { Repo.hosts.value.isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithText("Devices").assertExists()
        compose.onNodeWithText(stand.hosts[0].name).assertExists()
    }

    @Test fun bannerWhileTheRelayIsDown() {
        useStandIn()
        compose.waitUntil(10_000) { RelayClient.state.value == Conn.Online }
        compose.onNodeWithText("Reconnecting…").assertDoesNotExist()
        stand.stop()
        try {
            // Shown only once the link has stayed down for 1.5 s.
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Reconnecting…") > 0 }
        } finally {
            stand.start()
        }
        RelayClient.poke()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Reconnecting…") == 0 }
    }

    private fun ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size

    companion object {
        private val stand by lazy { StandIn.start(root = Files.createTempDirectory("lazyfox").toFile()) }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
