package life.lazyfox.app.home

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.NewSessionArgs
import life.lazyfox.app.ui.Route
import life.lazyfox.app.ui.Tab
import life.lazyfox.stub.StandIn
import life.lazyfox.stub.StandInHost
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper.getMainLooper
import java.nio.file.Files

/** The Home tab through MainActivity, paired with the stand-in's two computers "Alpha" and "Beta". */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every section of the list is composed without scrolling.
@Config(qualifiers = "w411dp-h1800dp")
class HomeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val nav get() = compose.activity.nav
    private val alpha get() = stand.hosts[0]
    private val beta get() = stand.hosts[1]

    /** Each test is a new phone (fresh preferences): it pairs, then Home shows Alpha. */
    @Before fun paired() {
        Prefs.setRelayUrl(stand.url)
        RelayClient.reconnect(ApplicationProvider.getApplicationContext())
        until { RelayClient.state.value == Conn.Online && Repo.hosts.value.isEmpty() }
        Repo.act { Repo.pair(stand.code) }
        Repo.selectHost(alpha.id)
        until { Repo.hostInfo.value.size == 2 && Repo.sessionsLoaded.value.size == 2 }
    }

    /** Waits for [done] while the paused main looper runs the app's Dispatchers.Main work. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = until { shows(text, substring) }

    /** Starts a session as the new-session sheet does; returns its id. */
    private fun start(h: StandInHost, prompt: String? = null, shell: Boolean = false): String {
        var id: String? = null
        Repo.act { id = Repo.startSession(h.id, if (shell) "shell" else "echo", h.root.path, shell = shell, prompt = prompt).id }
        until { id != null }
        return id!!
    }

    @Test fun heroShowsTheComputerAndTheSwitcherPicksAnotherOrPairs() {
        waitFor(" · " + System.getProperty("user.name"), substring = true)
        compose.onNodeWithText("Alpha").performClick()
        compose.onNodeWithText("Beta").performClick()
        until { Repo.selectedHostId.value == beta.id && !shows("Alpha") }
        compose.onNodeWithText("Beta").performClick()
        compose.onNodeWithText("Pair a device").performClick()
        until { nav.stack.lastOrNull() is Route.PairRoute }
    }

    @Test fun approvingAPermissionClearsItAtTheHostFromTheListAndTheCount() {
        val s = start(alpha, "/perm ls -la")
        waitFor("Run ls -la")
        compose.onNodeWithText("1 waiting for you").assertExists()
        compose.onNodeWithText("1 session live").assertExists()
        compose.onNodeWithText("Approve").performClick()
        until { Repo.perms.value.isEmpty() && !shows("Run ls -la") && !shows("waiting for you", true) }
        val at = alpha.call("session.list", JsonObject(emptyMap()))["sessions"]!!.jsonArray
            .map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == s }
        assertEquals(0, at["pending"]!!.jsonPrimitive.int)
    }

    @Test fun aQuestionOrAPlanOpensItsSession() {
        Repo.selectHost(beta.id)
        val ask = start(beta, "/ask Ship it today?")
        val plan = start(beta, "/plan Tidy the docs")
        waitFor("Ship it today?")
        waitFor("Tidy the docs")
        compose.onNodeWithText("Ship it today?").performClick()
        until { nav.stack.lastOrNull() == Route.SessionRoute(beta.id, ask) }
        compose.runOnUiThread { nav.back() }
        compose.onNodeWithText("Review").performClick()
        until { nav.stack.lastOrNull() == Route.SessionRoute(beta.id, plan) }
    }

    @Test fun refreshButtonAndPullFetchTheComputerAgain() {
        try {
            // Renamed at the host only: nothing is pushed, so only a refresh brings the new name.
            alpha.name = "Alpha 2"
            compose.onNodeWithContentDescription("Refresh").performClick()
            until { Repo.hostInfo.value[alpha.id]?.name == "Alpha 2" }
            alpha.name = "Alpha 3"
            compose.onRoot().performTouchInput { swipeDown(startY = top + 300f, endY = bottom - 300f) }
            until { Repo.hostInfo.value[alpha.id]?.name == "Alpha 3" }
        } finally {
            alpha.name = "Alpha"
        }
    }

    @Test fun quickActionsOpenWhatTheyName() {
        // The hero comes first; "Files" is also a tab and "New session" an empty list's button.
        fun tap(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
        tap("New session")
        until { nav.newSession == NewSessionArgs(alpha.id) }
        compose.runOnUiThread { nav.newSession = null }
        tap("Terminal")
        until { nav.newSession == NewSessionArgs(alpha.id, shell = true) }
        compose.runOnUiThread { nav.newSession = null }
        tap("Pair")
        until { nav.stack.lastOrNull() is Route.PairRoute }
        compose.runOnUiThread { nav.back() }
        tap("Files")
        until { nav.tab == Tab.Files }
    }

    @Test fun recentSessionsOpenTheirSessionAndSeeAllOpensTheList() {
        Repo.selectHost(beta.id)
        repeat(5) { start(beta) }
        val sh = start(beta, shell = true)
        Repo.act { Repo.renameSession(beta.id, sh, "Build shell") }
        waitFor("Build shell")
        compose.onNodeWithText("Build shell").performClick()
        until { nav.stack.lastOrNull() == Route.SessionRoute(beta.id, sh, terminal = true) }
        compose.runOnUiThread { nav.back() }
        compose.onNodeWithText("See all").performClick()
        until { nav.tab == Tab.Sessions }
    }

    @Test fun providerCardStartsASessionAndEmptyCardsSayWhy() {
        compose.onNodeWithText("replies from what you send").performClick()
        until { nav.newSession == NewSessionArgs(alpha.id, providerId = "echo") }
        compose.runOnUiThread { nav.newSession = null }
        Repo.selectHost(beta.id)
        beta.providers = false
        try {
            compose.onNodeWithText("Rescan").performClick()
            waitFor("No providers found")
            stand.setOnline(beta.id, false)
            waitFor("Beta is offline")
            compose.onNodeWithText("Offline").assertExists()
        } finally {
            beta.providers = true
            stand.setOnline(beta.id, true)
        }
    }

    companion object {
        private val stand by lazy {
            StandIn.start(root = Files.createTempDirectory("lazyfox").toFile(), hosts = 2).apply {
                hosts[0].name = "Alpha"
                hosts[1].name = "Beta"
            }
        }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
