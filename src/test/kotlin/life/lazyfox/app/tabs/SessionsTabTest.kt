/*
 * Drives the Sessions tab of MainActivity under Robolectric, with real pixels drawn, against a
 * StandIn relay serving two hosts that all tests of the class share. Before each test the app is
 * paired and the tab opened. Each test then creates sessions through Repo inside the app's
 * coroutine scope via inApp and waits with await, which idles the main looper. It then checks the
 * list's rows, order, filters, menu, badge and navigation. Because the host folders and Repo's
 * sessions are shared, tests pick distinct folder names and search on a prefix to keep other
 * tests' sessions out of their checks.
 */
package life.lazyfox.app.tabs

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.io.File
import java.nio.file.Files
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.Route
import life.lazyfox.app.ui.theme.LightFox
import life.lazyfox.stub.StandIn
import life.lazyfox.stub.StandInHost
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Sessions tab against the stand-in with two computers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SessionsTabTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters, so the lazy companion StandIn is first started by pairWith in open rather
     * than when the test instance is built.
     */
    private val h1 get() = stand.hosts[0]
    private val h2 get() = stand.hosts[1]

    /**
     * pairWith returns only once every host's sessions have loaded, so each test starts from a
     * populated Repo.
     */
    @Before fun open() {
        compose.pairWith(stand)
        compose.openTab("Sessions")
    }

    /** A chat (or shell) session in a new folder [name] on [host]; its title is the folder's name. */
    private fun start(host: StandInHost, name: String, shell: Boolean = false, prompt: String? = null): Session {
        // The folder is created on the host's disk before the session starts in it; mkdirs does
        // not fail if the folder already exists.
        val dir = File(host.root, name).apply { mkdirs() }
        var s: Session? = null
        // Shell sessions are started with the command "shell" and chat ones with "echo". inApp
        // returns only after the block has finished, so s has been assigned when the next line
        // reads it.
        inApp { s = Repo.startSession(host.id, if (shell) "shell" else "echo", dir.path, shell = shell, prompt = prompt) }
        return s!!
    }

    private fun end(host: StandInHost, s: Session) {
        // kill is only requested here; the status is polled until Repo reports "exited", so later
        // ordering and filter checks see the session as ended.
        inApp { Repo.kill(host.id, s.id) }
        await { Repo.session(host.id, s.id)?.status == "exited" }
    }

    /**
     * The tab has a single text field, found by its set-text action. Replacing its text keeps
     * earlier searches from stacking up.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * This gives the row's top edge in root coordinates, where a smaller value is higher on
     * screen.
     */
    private fun top(title: String) = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top

    @Test fun everySessionOfBothComputersLiveFirstAfterTheEmptyState() {
        // This removes every session of every host so that the empty-state text can show.
        inApp { Repo.sessions.value.forEach { (h, list) -> list.forEach { Repo.remove(h, it.id) } } }
        await { Repo.sessions.value.values.all { it.isEmpty() } }
        compose.onNodeWithText("No sessions yet").assertExists()

        // This session is started and ended before alpha and beta exist, so its place checks that
        // ended sessions sort after live ones regardless of when they were created.
        val ended = start(h1, "ended")
        end(h1, ended)
        start(h1, "alpha")
        start(h2, "beta")
        compose.waitForIdle()
        // Two computers: each row names its own.
        compose.onNode(hasText("alpha") and hasText(h1.name, substring = true)).assertExists()
        compose.onNode(hasText("beta") and hasText(h2.name, substring = true)).assertExists()
        // Live ones first, newest first among them; the ended one last although updated after.
        assertTrue(top("beta") < top("alpha"))
        assertTrue(top("alpha") < top("ended"))
    }

    @Test fun searchFiltersWithCountsAndPullToRefresh() {
        // This creates one matching ended session on h2 and one matching live session on h1, so
        // each filter chip has one row to keep and one to drop.
        end(h2, start(h2, "found-ended"))
        start(h1, "found-live")
        search("found")
        compose.onNodeWithText("found-live").assertExists()
        // The chip's count covers exited sessions on every host in Repo, including ones left by
        // other tests, so it is computed here rather than fixed.
        val exited = Repo.sessions.value.values.flatten().count { it.status == "exited" }
        compose.onNode(hasText("Exited") and hasText("$exited")).performClick()
        compose.onNodeWithText("found-ended").assertExists()
        compose.onNodeWithText("found-live").assertDoesNotExist()
        compose.onNode(hasText("Active")).performClick()
        compose.onNodeWithText("found-live").assertExists()
        compose.onNodeWithText("found-ended").assertDoesNotExist()

        search("nothing by this name")
        compose.onNodeWithText("Nothing matches").assertExists()
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.onNodeWithText("found-live").assertExists()

        // What the app holds is dropped; pulling the list down loads it again from both computers.
        Repo.sessions.value = emptyMap()
        // Clearing Repo's map directly empties the list at once, without any reload from the
        // hosts.
        compose.onNodeWithText("found-live").assertDoesNotExist()
        // The swipe lands on the scrollable list. A map size of 2 means both hosts have answered
        // the reload.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        await { Repo.sessions.value.size == 2 }
        compose.onNodeWithText("found-live").assertExists()
    }

    @Test fun plusStartsOnTheSelectedComputerAndRowsOpenChatOrTerminal() {
        // The selected host, h2, decides where the new-session request goes. Clearing newSession
        // on the UI thread then leaves the navigation on the tab.
        Repo.selectHost(h2.id)
        compose.onNodeWithContentDescription("New session").performClick()
        assertEquals(h2.id, compose.activity.nav.newSession?.hostId)
        compose.runOnUiThread { compose.activity.nav.newSession = null }

        val chat = start(h1, "open-chat")
        val shell = start(h2, "open-shell", shell = true)
        search("open-")
        compose.onNodeWithText("open-chat").performClick()
        // The route's third argument tells a shell from a chat: false for the chat on h1, true for
        // the shell on h2.
        assertEquals(Route.SessionRoute(h1.id, chat.id, false), compose.activity.nav.stack.last())
        // back pops the chat route, so the list is showing again for the second tap.
        compose.runOnUiThread { compose.activity.nav.back() }
        compose.onNodeWithText("open-shell").performClick()
        assertEquals(Route.SessionRoute(h2.id, shell.id, true), compose.activity.nav.stack.last())
    }

    @Test fun longPressMenuShowsEndsResumesAndRemoves() {
        val s = start(h2, "menu-one")
        search("menu")
        // Each action opens the menu with its own long press on the row.
        fun menu(action: String) {
            compose.onNodeWithText("menu-one").performTouchInput { longClick() }
            compose.onNodeWithText(action).performClick()
        }
        // The Show item names the session's own host, here h2.
        menu("Show on ${h2.name}")
        await { Repo.session(h2.id, s.id)?.visible == true }
        menu("End session")
        await { Repo.session(h2.id, s.id)?.status == "exited" }
        menu("Resume")
        // Resume brings an exited session back to "idle".
        await { Repo.session(h2.id, s.id)?.status == "idle" }
        menu("Remove")
        await { Repo.session(h2.id, s.id) == null }
        compose.onNodeWithText("menu-one").assertDoesNotExist()
    }

    @Test fun tabBadgeWhileSomethingWaits() {
        assertFalse(badge())
        // The prompt "/perm ls" is expected to make the session raise a permission request, which
        // then appears in Repo.perms.
        val s = start(h1, "badge-wait", prompt = "/perm ls")
        await { Repo.perms.value.any { it.sessionId == s.id } }
        // The dot shows once the next frame is drawn.
        await { badge() }
        // The Waiting filter lists the session that has the open request.
        compose.onNode(hasText("Waiting")).performClick()
        compose.onNodeWithText("badge-wait").assertExists()

        // Answering true settles the request. Once perms is empty, the dot must stop being drawn.
        inApp { Repo.answerPerm(Repo.perms.value.first { it.sessionId == s.id }, true) }
        await { Repo.perms.value.isEmpty() }
        await { !badge() }
    }

    /** Whether the amber dot is drawn at the top-end corner of the tab bar's Sessions icon. */
    private fun badge(): Boolean {
        val icon = compose.onNodeWithContentDescription("Sessions", useUnmergedTree = true)
            .fetchSemanticsNode().boundsInWindow
        // r is 4 dp in pixels, and the sampled point sits r in from the icon's right and top
        // edges. For example, at density 2 that is 8 px.
        val r = 4 * compose.activity.resources.displayMetrics.density
        val px = compose.pixel((icon.right - r).toInt(), (icon.top + r).toInt())
        val amber = LightFox.amber.toArgb()
        // This compares the blue, green and red bytes (shifts 0, 8 and 16) of the pixel and of
        // amber, each allowed to differ by up to 12; alpha is not compared.
        return (0..2).all { ((px shr (it * 8)) and 0xFF) - ((amber shr (it * 8)) and 0xFF) in -12..12 }
    }

    companion object {
        /**
         * A StandIn with two hosts in a temp folder starts on first use and serves every test of
         * the class, and it is closed once after the class.
         */
        private val stand by lazy { StandIn.start(root = Files.createTempDirectory("tabs").toFile(), hosts = 2) }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
