package life.lazyfox.app.relay

import android.app.Application
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import life.lazyfox.app.await
import life.lazyfox.app.call
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.FileCache
import life.lazyfox.app.data.Identity
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.RelayEvent
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.StreamCache
import life.lazyfox.stub.StandIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data jobs: the app's RelayClient and Repo against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RelayJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The first host's root folder on local disk: the file tests write into it directly and also
     * through the relay, then compare the two.
     */
    private val home get() = stand.hosts[0].root.path
    /**
     * Filled by the watch collector; welcomed clears it, so only events from the newest connection
     * count.
     */
    private val seen = ArrayList<RelayEvent>()
    /**
     * Cancelled in end, so a collector started by one test does not keep appending to seen during
     * the next.
     */
    private var watch: Job? = null

    @Before
    fun connect() {
        // App.onCreate's order; each test's app is new, so is its identity: an unknown phone.
        Prefs.init(app)
        Identity.init(app)
        Repo.init(app)
        // UNDISPATCHED runs the launch at once, up to its first suspension inside collect, so the
        // collector is listening before reconnect below and cannot miss the first Welcome.
        watch = Repo.scope.launch(start = CoroutineStart.UNDISPATCHED) { RelayClient.events.collect { seen += it } }
        StreamCache.init(app)
        FileCache.init(app)
        Prefs.setRelayUrl(stand.url)
        RelayClient.reconnect(app)
        // With a new identity the welcome lists no hosts, so every test starts unpaired.
        welcomed()
    }

    @After
    fun end() {
        watch?.cancel()
    }

    /** Waits for a new connection's welcome, handled by Repo too; returns its hosts. */
    private fun welcomed(): List<String> {
        // Cleared first so a Welcome from the earlier connection cannot satisfy the wait below.
        seen.clear()
        await { seen.any { it is RelayEvent.Welcome } }
        // Runs the main-looper work that is still queued, so Repo's own handling of the welcome is
        // done before callers read Repo state.
        shadowOf(getMainLooper()).idle()
        return (seen.first { it is RelayEvent.Welcome } as RelayEvent.Welcome).hosts.map { it.id }
    }

    /**
     * Returns the RelayException's reason, or the marker "no failure" if block succeeds, so a
     * missing failure shows up as a readable assertEquals mismatch. Any other exception
     * propagates.
     */
    private fun reason(block: suspend () -> Any?): String =
        try { call(block); "no failure" } catch (e: RelayException) { e.reason }

    private fun paired() {
        call { Repo.pair(stand.code) }
        await { Repo.hosts.value.size == 2 }
    }

    @Test
    fun connectAndPair() {
        assertEquals(emptyList<Any>(), Repo.hosts.value)
        paired()
        assertEquals(listOf("h1", "h2"), Repo.hosts.value.map { it.id })
        // The hello names this phone, so a fresh connection is welcomed with its hosts.
        RelayClient.reconnect(app)
        assertEquals(listOf("h1", "h2"), welcomed())
    }

    @Test
    fun wrongCodeIsRefusedWithFriendlyText() {
        // The raw reason is checked through Repo.friendly, which maps it to the text the app
        // shows.
        val r = reason { Repo.pair("000000") }
        assertEquals("That pairing code is not right", Repo.friendly(r))
        assertEquals(emptyList<Any>(), Repo.hosts.value)
    }

    @Test
    fun hostsAndPresence() {
        paired()
        stand.setOnline("h2", false)
        await { Repo.host("h2")?.online == false }
        assertEquals("The device is offline", Repo.friendly(reason { Repo.fsList("h2", "/", false) }))
        stand.setOnline("h2", true)
        // Back online, the host is refreshed.
        await { Repo.host("h2")?.online == true && Repo.hostInfo.value["h2"] != null }
    }

    @Test
    fun hostInfoAndSessionsRefresh() {
        paired()
        val s = call { Repo.startSession("h1", "shell", home, shell = true) }
        // Forces a reload of h1's info and session list, so the shell session started just above
        // is included.
        call { Repo.refreshHostNow("h1") }
        val info = Repo.hostInfo.value.getValue("h1")
        assertEquals(home, info.home)
        assertEquals(listOf("words", "reverse"), info.provider("echo")!!.models.map { it.id })
        assertTrue("h1" in Repo.sessionsLoaded.value)
        // A session started with shell = true is listed with chat false.
        assertTrue(Repo.sessions.value.getValue("h1").any { it.id == s.id && !it.chat })
    }

    @Test
    fun files() {
        paired()
        // Written straight to disk as 5 bytes, which fsStat must later report as size 5.
        File(home, "a.txt").writeText("hello")
        call { Repo.fsMkdir("h1", "$home/dir") }
        call { Repo.fsWrite("h1", "$home/dir/b.txt", "bee".toByteArray(), false) }
        // The second write to an existing path, with the last argument false, is refused with the
        // reason "exists".
        assertEquals("exists", reason { Repo.fsWrite("h1", "$home/dir/b.txt", ByteArray(0), false) })
        call { Repo.fsCopy("h1", "$home/dir", "$home/copy") }
        // The rename moves a.txt into the copy, so the copy holds a.txt and b.txt.
        call { Repo.fsRename("h1", "$home/a.txt", "$home/copy/a.txt") }
        val listing = call { Repo.fsList("h1", "$home/copy", false) }
        assertEquals(listOf("a.txt", "b.txt"), listing.entries.map { it.name }.sorted())
        assertEquals(5L, call { Repo.fsStat("h1", "$home/copy/a.txt") }.size)
        // Reading 3 bytes from offset 1 of "hello" gives "ell". One byte, "o", is still left, so
        // eof is false.
        val c = call { Repo.fsReadChunk("h1", "$home/copy/a.txt", 1, 3) }
        assertEquals("ell" to false, String(c.bytes) to c.eof)
        // The recursive delete removes only the copy. dir/b.txt still reads "bee", which shows
        // fsCopy duplicated the file rather than moving it.
        call { Repo.fsDelete("h1", "$home/copy", true) }
        assertFalse(File(home, "copy").exists())
        assertEquals("bee", File(home, "dir/b.txt").readText())
    }

    @Test
    fun uploadWithProgressAndReadBack() {
        paired()
        val bytes = Random.nextBytes(1_200_000)
        val local = File(app.cacheDir, "up.bin").apply { writeBytes(bytes) }
        val progress = ArrayList<Float>()
        // Built from a file Uri with its name, byte size and MIME type. The upload reads the local
        // file through that Uri.
        val picked = Repo.Picked(Uri.fromFile(local), "up.bin", bytes.size.toLong(), "application/octet-stream")
        val path = call { Repo.upload("h1", picked, destDir = home) { progress += it } }
        assertEquals("$home/up.bin", path)
        assertEquals(3, progress.size)
        assertEquals(1f, progress.last())
        val out = ByteArrayOutputStream()
        // Streams the uploaded file back into memory, so it can be compared with the original byte
        // for byte.
        call { Repo.fsReadTo("h1", path, out) }
        assertArrayEquals(bytes, out.toByteArray())
        // The same name again lands beside it.
        assertEquals("$home/up (2).bin", call { Repo.upload("h1", picked, destDir = home) })
    }

    @Test
    fun chatTurnReachesChatStore() {
        paired()
        // With the "words" model, the echo provider replies with a word count and the words in
        // reverse order. "one two three" becomes "3 words: three two one".
        val s = call { Repo.startSession("h1", "echo", home, provider = "echo", model = "words") }
        val store = Repo.chat("h1", s.id)
        // Waits until the store is subscribed and loaded before sending, so the turn's items
        // arrive on a ready store.
        await { store.subscribed.value && !store.loading.value }
        call { Repo.send("h1", s.id, "one two three") }
        await { store.items.value.any { it.text == "3 words: three two one" && !it.streaming } }
        assertEquals(listOf("user", "text"), store.items.value.map { it.kind })
        await { Repo.session("h1", s.id)?.status == "idle" && !store.turnActive.value }
        // Releases the store the test obtained from Repo.chat.
        Repo.releaseChat(store)
    }

    @Test
    fun pendingPermissionAndAnswer() {
        paired()
        val s = call { Repo.startSession("h1", "echo", home, provider = "echo", prompt = "/perm ls") }
        await { Repo.perms.value.isNotEmpty() }
        val p = Repo.perms.value.single()
        assertEquals("perm" to "ls", p.item.kind to p.item.title.removePrefix("Run "))
        call { Repo.answerPerm(p, true) }
        await { Repo.perms.value.isEmpty() && Repo.session("h1", s.id)?.status == "idle" }
    }

    @Test
    fun renameAndUnpairHost() {
        paired()
        call { Repo.renameHost("h2", "Spare") }
        await { Repo.host("h2")?.name == "Spare" }
        call { Repo.unpair("h2") }
        await { Repo.host("h2") == null }
        // An unpaired host is not reached, and a method the host does not serve fails.
        assertEquals("no such host", reason { Repo.fsList("h2", "/", false) })
        // Goes to RelayClient directly with a method name h1 does not serve, skipping Repo.
        assertEquals("unknown method", reason { RelayClient.request("fs.nope", host = "h1") })
    }

    @Test
    fun refusedPhone() {
        // Refused on the open socket, then again on the hello of the next one.
        stand.refuse(Identity.id)
        await { RelayClient.state.value == Conn.Refused }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun requestWhileOfflineFails() {
        paired()
        stand.stop()
        try {
            await { RelayClient.state.value != Conn.Online }
            // Runs on Repo.scope and captures the failure as a value, so the test can read it with
            // getCompleted.
            val r = Repo.scope.async { runCatching { Repo.fsList("h1", home, false) }.exceptionOrNull() }
            // The client gives the relay 6 s to come back first.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
            await { r.isCompleted }
            assertEquals("not connected", (r.getCompleted() as RelayException).reason)
        } finally {
            stand.start()
        }
    }

    @Test
    fun connectionComesBackAfterRestart() {
        paired()
        stand.stop()
        // Stopping the relay drops the socket, and the client moves to Reconnecting instead of
        // failing.
        await { RelayClient.state.value == Conn.Reconnecting }
        stand.start()
        // The reconnect loop backs off 1 s first; the stand-in kept the pairing.
        assertEquals(listOf("h1", "h2"), welcomed())
        // A real request succeeds on the new connection, not just the welcome.
        assertEquals(home, call { Repo.fsList("h1", home, false) }.path)
    }

    companion object {
        private lateinit var root: File
        /**
         * Both are set once in up and shared by every test in the class.
         */
        private lateinit var stand: StandIn

        @BeforeClass @JvmStatic
        fun up() {
            root = Files.createTempDirectory("standin").toFile()
            // Two hosts, which the app sees as h1 and h2.
            stand = StandIn.start(root = root, hosts = 2)
        }

        @AfterClass @JvmStatic
        fun down() {
            stand.close()
            root.deleteRecursively()
        }
    }
}
