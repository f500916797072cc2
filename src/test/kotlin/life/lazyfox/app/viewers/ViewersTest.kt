/*
 * Opens host files in MainActivity's viewers and editor, and reads them through HostDataSource,
 * against a single-host StandIn whose root folder holds the files each test writes. Before each
 * test the app is pointed at the relay, waits to be online with no hosts, and then pairs. until
 * idles the paused main looper inside compose.waitUntil, because the relay's replies reach Repo
 * only while that looper runs. Files are opened with nav.openFile on the UI thread, optionally in
 * edit mode. They are checked by text on screen or by reading the file back from disk. Data-source
 * reads run on a separate thread through offMain, while the main looper keeps serving the relay.
 */
package life.lazyfox.app.viewers

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.StreamCache
import life.lazyfox.app.media.HostDataSource
import life.lazyfox.stub.StandIn
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.concurrent.thread

/** The file viewers through MainActivity, opened on the stand-in host's real files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ViewersTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val host get() = stand.hosts[0]

    @Before fun paired() {
        Prefs.setRelayUrl(stand.url)
        RelayClient.reconnect(ApplicationProvider.getApplicationContext())
        // Requiring an empty host list as well tells this connection's welcome from a state left
        // by an earlier test; pairing then adds the single host.
        until { RelayClient.state.value == Conn.Online && Repo.hosts.value.isEmpty() }
        Repo.act { Repo.pair(stand.code) }
        until { Repo.hosts.value.isNotEmpty() }
    }

    /**
     * Idling the main looper inside the wait lets the relay client's replies run. The wait fails
     * after 10 s.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); done() }
    /**
     * With substring false, a node's text must equal text exactly.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        until { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Taps [button] until [text] shows. Under the test's dispatcher a window swap resumes off the main
     * thread, so a frame can fall between its clear and its refill; that frame shows the loading state,
     * which drops the scrubber together with the scroll its tap started.
     */
    private fun tapUntil(button: String, text: String) {
        // The first two tries swallow a timeout and tap again. The third try's failure fails the
        // test, and each wait lasts up to 10 s.
        repeat(2) {
            compose.onNodeWithContentDescription(button).performClick()
            if (runCatching { waitFor(text, substring = true) }.isSuccess) return
        }
        compose.onNodeWithContentDescription(button).performClick()
        waitFor(text, substring = true)
    }
    /**
     * The file is written straight into the host's root folder on disk.
     */
    private fun file(name: String, text: String) = File(host.root, name).apply { writeText(text) }
    /**
     * Paths are absolute under the host root. The default empty mode opens the viewer, and "edit"
     * opens the editor.
     */
    private fun open(name: String, mode: String = "") = compose.runOnUiThread { compose.activity.nav.openFile(host.id, "${host.root.path}/$name", mode = mode) }

    @Test fun largeTextOpensOnItsFirstPageAndJumpsToEitherEnd() {
        // About 600 KB: more than two pages of fs.read.
        file("big.log", (1..6_000).joinToString("\n") { "row $it " + "x".repeat(90) })
        open("big.log")
        // The trailing space keeps "row 1 " from matching "row 10" and later rows.
        waitFor("row 1 ", substring = true)
        // The first page only; the scrubber's ends reach the last line and back to the first.
        assertTrue(compose.onAllNodes(hasText("row 6000 ", substring = true)).fetchSemanticsNodes().isEmpty())
        tapUntil("End of file", "row 6000 ")
        tapUntil("Start of file", "row 1 ")
        // Back at the start, the last row is no longer on screen.
        assertTrue(compose.onAllNodes(hasText("row 6000 ", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun jsonIsFormattedAndMarkdownRenders() {
        file("a.json", """{"name":"fox","n":[1,2]}""")
        open("a.json")
        // The compact JSON first shows as written; Format JSON then re-lays it with a space after
        // each colon.
        waitFor("{\"name\":\"fox\"", substring = true)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Format JSON").performClick()
        waitFor("\"name\": \"fox\"", substring = true)
        file("notes.md", "# Title\n\nSome *plain* text with a [link](x.md).\n\n- one\n- two\n\n```\ncode\n```\n")
        open("notes.md")
        // Rendered by default; its blanked literals must not make ordinary text throw.
        until { compose.onAllNodes(hasContentDescription("Show source")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun hexViewShowsRowsAndLeadsBackToText() {
        // The file begins with a NUL and a 0x01 byte; after View as hex, the title carries "·
        // Hex".
        file("bin.dat", "\u0000\u0001binary")
        open("bin.dat")
        compose.onNodeWithText("View as hex").performClick()
        waitFor("· Hex", substring = true)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("View as text").performClick()
        waitFor("binary", substring = true)
    }

    @Test fun editAndSaveWritesTheFile() {
        val f = file("todo.txt", "milk")
        open("todo.txt", mode = "edit")
        waitFor("Editing")
        // type inserts at position 0, so the saved text is the insertion followed by the original:
        // "eggs " + "milk" gives "eggs milk".
        type("eggs ")
        waitFor("Edited · not saved")
        compose.onNodeWithText("Save").performClick()
        until { f.readText() == "eggs milk" }
        waitFor("Editing")
    }

    @Test fun aChangeOnTheHostAsksBeforeOverwriting() {
        val f = file("conf.txt", "a=1")
        open("conf.txt", mode = "edit")
        waitFor("Editing")
        type("b=2\n")
        // The file gets new content and a modification time moved 5 s ahead, so it no longer
        // matches what the editor loaded, and Save asks first.
        f.writeText("changed elsewhere"); f.setLastModified(f.lastModified() + 5_000)
        compose.onNodeWithText("Save").performClick()
        waitFor("The file changed on the device")
        compose.onNodeWithText("Overwrite with my version").performClick()
        // Overwriting writes the editor's text, "b=2\n" before "a=1", over the change made on the
        // host.
        until { f.readText() == "b=2\na=1" }
    }

    @Test fun leavingWithUnsavedEditsAsks() {
        val f = file("draft.txt", "x")
        open("draft.txt", mode = "edit")
        waitFor("Editing")
        type("y")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Save your changes?")
        compose.onNodeWithText("Discard changes").performClick()
        // Discarding leaves without writing: the navigation stack is empty and the file still
        // holds "x".
        until { compose.activity.nav.stack.isEmpty() }
        assertEquals("x", f.readText())
    }

    /** Types [text] at the start of the editor's EditText, as the keyboard would. */
    private fun type(text: String) = compose.runOnUiThread {
        // This searches the view tree depth-first from the decor view and returns the first
        // EditText it finds, or null.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        // Inserting into the field's Editable changes the text as keyboard input does. The !!
        // fails the test if no EditText is on screen.
        find(compose.activity.window.decorView)!!.text.insert(0, text)
    }

    @Test fun otherFilesShowTheInfoCardAndActions() {
        file("archive.xyz", "12345")
        // An unknown extension gets the info card, and View as text still shows the file's bytes.
        open("archive.xyz")
        waitFor("No built-in viewer for this kind of file")
        waitFor("Open with another app")
        compose.onNodeWithText("View as text").performClick()
        waitFor("12345")
    }

    @Test fun hostDataSourceReadsAcrossBlocksToTheEnd() {
        // The file is BLOCK plus 70,000 bytes, so it crosses one block boundary. Byte i is i*31
        // mod 251; for example, index 9 gives 279 mod 251 = 28.
        val bytes = ByteArray(StreamCache.BLOCK + 70_000) { (it * 31 % 251).toByte() }
        File(host.root, "song.mp3").writeBytes(bytes)
        val f = HostFile(host.id, "${host.root.path}/song.mp3", bytes.size.toLong(), 1)
        // Reading from 0 must return the whole file, across the boundary.
        val got = read(f, 0)
        assertArrayEquals(bytes, got)
        // A seek just before the boundary reads on into the next block.
        assertArrayEquals(bytes.copyOfRange(StreamCache.BLOCK - 10, bytes.size), read(f, StreamCache.BLOCK - 10L))
    }

    @Test fun hostDataSourceTurnsAMissingFileIntoAnIoError() {
        // The HostFile claims 10 bytes for a path that is not on disk. The resulting exception is
        // carried back through offMain's getOrThrow and captured by runCatching.
        val r = runCatching { read(HostFile(host.id, "${host.root.path}/gone.mp3", 10, 1), 0) }.exceptionOrNull()
        assertTrue(r is IOException)
    }

    /** Reads [f] from [from] to its end as the player's loader thread would (off the main thread). */
    private fun read(f: HostFile, from: Long): ByteArray = offMain {
        val src = HostDataSource()
        val out = ByteArrayOutputStream()
        try {
            // The DataSpec's position makes the source start at from instead of at byte 0.
            src.open(DataSpec.Builder().setUri(HostDataSource.uriOf(f)).setPosition(from).build())
            val buf = ByteArray(100_000)
            while (true) {
                // Each read fills at most 100,000 bytes, and only the n bytes returned are copied
                // out. The loop ends on C.RESULT_END_OF_INPUT, and close runs even if open or read
                // throws.
                val n = src.read(buf, 0, buf.size)
                if (n == C.RESULT_END_OF_INPUT) break
                out.write(buf, 0, n)
            }
        } finally { src.close() }
        out.toByteArray()
    }

    /** Runs [work] on another thread while the main looper keeps serving the relay client. */
    private fun <T> offMain(work: () -> T): T {
        var result: Result<T>? = null
        // The worker writes result while until polls it on the test thread, idling the main looper
        // meanwhile. runCatching carries any exception back, and getOrThrow rethrows it here.
        // until fails after 10 s if the worker has not finished.
        thread { result = runCatching(work) }
        until { result != null }
        return result!!.getOrThrow()
    }

    companion object {
        /**
         * One StandIn with a single host is shared by the class and closed after it.
         */
        private val stand by lazy { StandIn.start(root = Files.createTempDirectory("lazyfox").toFile(), hosts = 1) }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
