package life.lazyfox.app.session

import android.os.Looper.getMainLooper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.data.obj
import life.lazyfox.app.ui.Route
import life.lazyfox.app.ui.session.MdColors
import life.lazyfox.app.ui.session.TermBridge
import life.lazyfox.app.ui.session.TermWebView
import life.lazyfox.app.ui.session.parseMarkdown
import life.lazyfox.stub.StandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The session screen (chat, cards, actions, terminal) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val host get() = stand.hosts[0]

    // Replies reach Repo on Dispatchers.Main, which runs only while the looper idles.
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }
    /**
     * A substring match, so text inside a longer line also counts.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * On timeout, rethrows with the whole semantics tree dumped, so the failure shows what was on
     * screen.
     */
    private fun see(text: String) = runCatching { until { shown(text) } }.getOrElse {
        throw AssertionError("no \"$text\" in\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString { it.config.toString() } + compose.onRoot().printToString())
    }
    /** Taps [text] once it stands alone (a closing sheet may still show its copy). */
    private fun tap(text: String) {
        // hasText without substring needs an exact match, so a title such as "Rename session" does
        // not count against "Rename".
        until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(text).performClick()
    }
    private fun desc(d: String) = compose.onNodeWithContentDescription(d).performClick()
    /**
     * onNode expects exactly one text field, and the whole content is replaced rather than
     * appended.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun inApp(block: suspend () -> Unit) {
        var done = false
        // done is set in finally, so the wait ends whether block returns or throws.
        Repo.scope.launch { try { block() } finally { done = true } }
        until { done }
    }

    @Before fun pair() {
        Prefs.setRelayUrl(stand.url)
        RelayClient.reconnect(compose.activity)
        // Each test's phone is new: its connection is welcomed with no hosts, then pairs.
        until { RelayClient.state.value == Conn.Online && Repo.hostsKnown.value && Repo.hosts.value.isEmpty() }
        inApp { Repo.pair(stand.code) }
        until { Repo.hosts.value.isNotEmpty() }
    }

    private fun open(shell: Boolean = false): Session {
        // nanoTime gives each session its own folder.
        val dir = File(host.root, "p${System.nanoTime()}").apply { mkdirs() }
        var s: Session? = null
        // Shell sessions use the "shell" provider, and chat sessions use "echo".
        inApp { s = Repo.startSession(host.id, if (shell) "shell" else "echo", dir.path, shell = shell) }
        // Shell sessions open on the terminal view.
        compose.activity.nav.openSession(host.id, s!!.id, terminal = shell)
        return s!!
    }

    /**
     * Chat stores are keyed "hostId/sessionId". Returns null once the store is released or the
     * item is absent.
     */
    private fun state(id: String, item: String) = Repo.chats["${host.id}/$id"]?.items?.value?.firstOrNull { it.id == item }?.state

    @Test fun openSendAndLeave() {
        val s = open()
        see("Idle")
        type("hello there")
        desc("Send")
        see("hello there")
        // The reply's Markdown runs with blanked patterns, so its text is checked in the store.
        until { Repo.chats["${host.id}/${s.id}"]!!.items.value.any { it.text == "2 words: there hello" && !it.streaming } }
        // While the screen is open, Repo records this session as the one visible.
        assertEquals(host.id to s.id, Repo.visibleSession)
        desc("Back")
        // Leaving releases the store and clears the visible session.
        until { Repo.chats.isEmpty() }
        assertNull(Repo.visibleSession)
    }

    @Test fun slashCommandsAndTheCards() {
        val s = open()
        type("/pe")
        see("/perm")
        compose.onNodeWithText("/perm", substring = true).performClick()
        // Picking the suggestion fills in the command with a trailing space, ready for its
        // argument.
        compose.onNode(hasSetTextAction() and hasText("/perm ")).assertExists()
        type("/perm ls")
        desc("Send")
        see("Approve")
        tap("Approve")
        see("Allowed")
        val perm = Repo.chats["${host.id}/${s.id}"]!!.items.value.first { it.kind == "perm" }
        assertEquals("allowed", perm.state)

        type("/ask Go on?")
        desc("Send")
        see("Submit")
        tap("Yes")
        tap("Submit")
        until { !shown("Submit") }
        val ask = Repo.chats["${host.id}/${s.id}"]!!.items.value.first { it.kind == "ask" }
        until { state(s.id, ask.id) == "answered" }
        assertEquals("Yes", Repo.chats["${host.id}/${s.id}"]!!.items.value.first { it.id == ask.id }.answerTo("Go on?"))

        type("/plan Ship it")
        desc("Send")
        see("Keep planning")
        tap("Give feedback")
        // The feedback field is the first text-input node once the plan card is in feedback mode.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("carefully")
        tap("Keep planning")
        until { Repo.chats["${host.id}/${s.id}"]!!.items.value.any { it.kind == "plan" && !it.needsAnswer } }
        val plan = Repo.chats["${host.id}/${s.id}"]!!.items.value.first { it.kind == "plan" }
        // Keep planning with feedback records the choice "revise" and keeps the typed text.
        assertEquals("revise" to "carefully", plan.choice to plan.feedback)
    }

    @Test fun interruptEndResumeRenameShowAndRemove() {
        val s = open()
        // A 300-word message makes a long turn, and the wait below holds until Interrupt is
        // offered.
        type((1..300).joinToString(" ") { "w$it" })
        desc("Send")
        // runCatching turns the assertion into a polled condition instead of an immediate failure.
        until { runCatching { compose.onNodeWithContentDescription("Interrupt").assertExists() }.isSuccess }
        desc("Interrupt")
        until { Repo.chats["${host.id}/${s.id}"]?.turnActive?.value == false }

        desc("Actions"); tap("End session")
        see("Session ended")
        tap("Resume")
        until { !shown("Session ended") }

        desc("Actions"); tap("Rename")
        see("Rename session")
        // The dialog's field is the last text-input node, after the chat input.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Renamed")
        tap("Rename")
        see("Renamed")

        // Offline, a failed show is told and not announced, and a failed remove leaves the screen;
        // once the host is back both go through, and the screen goes.
        val said = mutableListOf<String>()
        // Subscribed UNDISPATCHED before the host goes offline, so no message from the failing
        // actions is missed.
        val listen = Repo.scope.launch(start = CoroutineStart.UNDISPATCHED) { Repo.messages.collect { said += it } }
        stand.setOnline(host.id, false)
        desc("Actions"); tap("Show on the computer's screen")
        until { "The device is offline" in said }
        desc("Actions"); tap("Remove"); see("Remove session?"); tap("Remove")
        until { !shown("Remove session?") }
        // The failed remove left the session screen in place.
        assertTrue(compose.activity.nav.stack.lastOrNull() is Route.SessionRoute)
        assertTrue(said.none { it.startsWith("Shown on") })
        stand.setOnline(host.id, true)
        // Waits until the phone sees the host online before retrying.
        until { Repo.hosts.value.first().online }
        desc("Actions"); tap("Show on the computer's screen")
        until { Repo.session(host.id, s.id)?.visible == true && "Shown on ${host.name}" in said }
        // Stopped here, so the collector does not outlive the test.
        listen.cancel()
        desc("Actions"); tap("Remove"); see("Remove session?"); tap("Remove")
        // A successful remove leaves the screen, and the back stack empties.
        until { compose.activity.nav.stack.isEmpty() }
    }

    @Test fun terminalTypingReachesTheShellAndItsOutputTheController() {
        val s = open(shell = true)
        // Lets composition finish, so the terminal's view is in the view tree before the search.
        compose.waitForIdle()
        val web = findWeb(compose.activity.window.decorView)!!
        // The page's script does not run here, so the test calls the bridge as the page would.
        val bridge = shadowOf(web).getJavascriptInterface("Android") as TermBridge
        // ready is the page's signal that it has loaded. The app answers by scrolling the terminal
        // to the bottom.
        bridge.ready()
        until { shadowOf(web).lastEvaluatedJavascript == "termScrollBottom()" }
        // The shell expands $((40+2)) to 42. The typed keys contain no "lazy42", so seeing it
        // proves the command ran. \r acts as Enter.
        bridge.input("echo lazy\$((40+2))\r")
        until { written(shadowOf(web).lastEvaluatedJavascript).contains("lazy42") }
        // A grid the host sets (as when it shows the session) reaches the page.
        host.call("term.resize", obj("session" to s.id, "cols" to 100, "rows" to 30))
        until { shadowOf(web).lastEvaluatedJavascript == "termApply(100,30)" }
    }

    /** The text of a `termWrite(['b64',…])` call. */
    private fun written(js: String?): String =
        if (js == null || !js.startsWith("termWrite")) "" else
            Regex("'([^']*)'").findAll(js).joinToString("") { String(Base64.decode(it.groupValues[1], 0)) }

    /**
     * A depth-first search that returns the first TermWebView found, or null if there is none.
     */
    private fun findWeb(v: View): TermWebView? = v as? TermWebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWeb(g.getChildAt(it)) } }

    @Test fun markdownTakesOrdinaryTextWithBlankLines() {
        // A fixed palette, enough for the parser to run outside any composition.
        val c = MdColors(Color.Red, Color.Black, Color.White)
        // Odd lengths and blank lines used to throw with the blanked patterns.
        assertTrue(parseMarkdown("odd\n\nlines here\n", c).isNotEmpty())
    }

    companion object {
        private val stand by lazy { StandIn.start(root = Files.createTempDirectory("session").toFile()) }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
