package life.lazyfox.app.newsession

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.os.Looper.getMainLooper
import java.io.File
import java.nio.file.Files
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.Route
import life.lazyfox.stub.StandIn
import life.lazyfox.stub.jo
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The new-session sheet through MainActivity against the stand-in, whose host h1 is [root]. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NewSessionSheetTest {
    companion object {
        private val root = Files.createTempDirectory("newsess").toFile().canonicalFile
        private val proj = File(root, "proj").apply { mkdirs() }
        private val bob = File(root, "bob").apply { mkdirs() }
        private val stand = StandIn.start(root = root)
        private const val T = 15_000L

        @AfterClass @JvmStatic fun down() {
            stand.close()
            root.deleteRecursively()
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val nav get() = compose.activity.nav

    @After fun plain() {
        stand.hosts[0].infoPatch = emptyMap()
    }

    /** Points the app at the stand-in as a new phone and pairs it; h1's info is then loaded. */
    private fun pair() {
        Prefs.setRelayUrl(stand.url)
        RelayClient.reconnect(ApplicationProvider.getApplicationContext())
        until { RelayClient.state.value == Conn.Online && Repo.hosts.value.isEmpty() }
        Repo.act { Repo.pair(stand.code) }
        Repo.selectHost("h1")
        until { Repo.hostInfo.value["h1"] != null && Repo.sessionsLoaded.value.isNotEmpty() }
    }

    /** Waits for [done] while the paused main looper runs the app's Dispatchers.Main work. */
    private fun until(done: () -> Boolean) = compose.waitUntil(T) { shadowOf(getMainLooper()).idle(); done() }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun see(text: String) {
        until { count(text) > 0 }
    }
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    private fun open(hostId: String = "h1", providerId: String? = null, cwd: String? = null, shell: Boolean = false) =
        compose.runOnUiThread { nav.startSession(hostId, providerId, cwd, shell) }
    /** Dismisses the sheet and waits until its [title] is gone, so the next one opens afresh. */
    private fun close(title: String) {
        compose.runOnUiThread { nav.newSession = null }
        until { count(title) == 0 }
    }

    /** Waits for the session the sheet opened and returns it as the stand-in reported it. */
    private fun opened(): Session {
        until { nav.stack.lastOrNull() is Route.SessionRoute && nav.newSession == null }
        val r = nav.stack.last() as Route.SessionRoute
        return Repo.session(r.hostId, r.sessionId)!!
    }

    @Test fun startsAChatSessionInAChosenFolderAndOpensIt() {
        pair()
        see("New session")
        compose.onAllNodesWithText("New session").onFirst().performClick()
        see("Shell")
        tap("Echo")
        // One terminal: straight on to the models, with their context and capabilities.
        see("8K context · image, PDF")
        tap("Reverse")
        see("Pick a folder")
        tap("proj")
        see("~/proj")
        tap("Use this folder")
        see("Ready to start")
        compose.onNode(hasSetTextAction()).performTextInput("hello there")
        tap("Start session")
        val s = opened()
        assertEquals(listOf("echo", "reverse", proj.path, false), listOf(s.provider, s.model, s.cwd, s.visible))
        assertEquals(proj.path, Prefs.recentFolders("h1").first())
        // The first message went with it: the stand-in answers it reversed.
        until { Repo.session("h1", s.id)!!.preview.contains("ereht olleh") }
    }

    @Test fun opensFromEachEntryWithWhatItCarries() {
        pair()
        see("Terminal")
        // The Terminal quick action: a plain shell, so the folder comes first.
        tap("Terminal")
        see("Pick a folder")
        close("Pick a folder")
        // Home's provider card: its provider is picked already.
        tap("replies from what you send")
        see("Pick a model")
        close("Pick a model")
        // The Files tab's folder: after the model the summary shows it, with no Folder step.
        open(cwd = proj.path)
        see("Shell")
        tap("Echo")
        see("Reverse")
        tap("Reverse")
        see("Ready to start")
        compose.onNodeWithText("~/proj").assertExists()
        compose.onNodeWithText("Echo · Reverse").assertExists()
    }

    @Test fun stepsGoForwardAndEachGoesBackToTheLast() {
        stand.hosts[0].infoPatch = jo(
            "providers" to listOf(jo(
                "id" to "duo", "name" to "Duo", "terminals" to listOf("echo", "shell"),
                "models" to listOf(jo("id" to "m1", "label" to "Solo", "context" to 200_000)),
            )),
        )
        pair()
        open(providerId = "duo")
        // Two terminals: the Terminal step, the chat-less one marked.
        see("sh · terminal view only")
        tap("Echo")
        see("200K context · text only")
        tap("Solo")
        see("Pick a folder")
        tap("Use this folder")
        see("Ready to start")
        for (title in listOf("Pick a folder", "Pick a model", "Pick a terminal", "New session")) {
            compose.onNodeWithContentDescription("Back").performClick()
            see(title)
        }
        // Home's provider card and the sheet's row.
        assertEquals(2, count("Duo"))
    }

    @Test fun finalOptionsGoWithTheStart() {
        stand.hosts[0].infoPatch = jo(
            "display" to true, "user" to "ann",
            "users" to listOf(jo("name" to "ann", "home" to root.path), jo("name" to "bob", "home" to bob.path)),
        )
        pair()
        open(providerId = "echo")
        tap("Word count")
        tap("Use this folder")
        see("Run as")
        // Switching user follows that user's home, as no folder was picked by hand.
        tap("bob")
        see("~/bob")
        tap("Skip permissions")
        see("Tools run without asking you")
        tap("Show on device screen")
        tap("Start session")
        val s = opened()
        assertEquals(listOf("bob", bob.path, true, true), listOf(s.user, s.cwd, s.skipPermissions, s.visible))
    }

    @Test fun startWaitsForTheDeviceAndAFailureKeepsTheSheet() {
        pair()
        val file = File(root, "notes.txt").apply { writeText("x") }
        open(cwd = file.path, shell = true)
        see("Open shell")
        tap("Open shell")
        // The relay's reason, in the app's words; the sheet stays open.
        see(Repo.friendly("not a folder"))
        compose.onNodeWithText("New shell").assertExists()
        compose.onAllNodesWithText("Open shell").onLast().assertIsEnabled()
        stand.setOnline("h1", false)
        try {
            until { Repo.host("h1")?.online == false }
            compose.onAllNodesWithText("Open shell").onLast().assertIsNotEnabled()
        } finally {
            stand.setOnline("h1", true)
        }
    }
}
