package life.lazyfox.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Prefs, Identity and Repo as App.onCreate starts them, without a relay. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        Prefs.init(app)
        Identity.init(app)
        Repo.init(app)
    }

    private fun ev(host: String, session: String?, e: String, d: JsonObject) =
        RelayEvent.Ev(host, session, null, e, d, 0L)

    @Test
    fun prefsAndIdentity() {
        // A blank relay URL restores the default; the identity survives a second start.
        Prefs.setRelayUrl("ws://127.0.0.1:1/ws")
        Prefs.setRelayUrl("  ")
        assertEquals("wss://relay.example/ws", Prefs.relayUrl.value)
        val id = Identity.id
        val secret = Identity.secret
        Identity.init(app)
        assertEquals(id to secret, Identity.id to Identity.secret)
        assertNotEquals(id, secret)
        // Recent folders: newest first, no repeats, at most eight, per host.
        (1..9).forEach { Prefs.addRecentFolder("h", "/f$it") }
        Prefs.addRecentFolder("h", "/f5")
        assertEquals(listOf("/f5", "/f9", "/f8", "/f7", "/f6", "/f4", "/f3", "/f2"), Prefs.recentFolders("h"))
        assertEquals(emptyList<String>(), Prefs.recentFolders("other"))
        Prefs.putString("recent.bad", "not json")
        assertEquals(emptyList<String>(), Prefs.recentFolders("bad"))
    }

    @Test
    fun friendlyReasons() {
        assertEquals("Not connected to the relay", Repo.friendly("not connected"))
        assertEquals("That pairing code is not right", Repo.friendly("wrong code"))
        // Reasons the app does not know pass through readable.
        assertEquals("cannot put a folder inside itself", Repo.friendly("cannot put a folder inside itself"))
    }

    @Test
    fun hostsAndPresence() {
        Repo.handle(RelayEvent.Welcome(listOf(Host("a", "Alpha"), Host("b", "Beta"))))
        assertTrue(Repo.hostsKnown.value)
        assertEquals(listOf("a", "b"), Repo.hosts.value.map { it.id })
        Repo.handle(RelayEvent.Presence("b", true, 42L))
        assertEquals(Host("b", "Beta", online = true, lastSeen = 42L), Repo.host("b"))
        // A host that is no longer paired takes its sessions and perms with it.
        Repo.handle(ev("a", null, "session", obj("id" to "s1")))
        Repo.setPerms(listOf(PendingPerm("a", "s1", Item("p"))))
        Repo.handle(RelayEvent.Hosts(listOf(Host("b", "Beta"))))
        assertNull(Repo.host("a"))
        assertNull(Repo.session("a", "s1"))
        assertEquals(emptyList<PendingPerm>(), Repo.perms.value)
    }

    @Test
    fun pendingItemsAndSessions() {
        Repo.handle(RelayEvent.Welcome(listOf(Host("h"))))
        var notified: List<PendingPerm>? = null
        var finished: Session? = null
        Repo.onPermsChanged = { notified = it }
        Repo.onTurnFinished = { _, s -> finished = s }
        val pending = obj("id" to "i1", "kind" to "perm", "state" to "pending", "tool" to "Bash")
        Repo.handle(ev("h", "s", "item", pending))
        assertEquals(listOf("i1"), Repo.perms.value.map { it.item.id })
        assertEquals(Repo.perms.value, notified)
        Repo.handle(ev("h", "s", "item", obj("id" to "i1", "kind" to "perm", "state" to "allowed")))
        assertEquals(emptyList<PendingPerm>(), notified)

        // Session upserts keep the list newest first; busy to idle is a finished turn.
        Repo.handle(ev("h", null, "session", obj("id" to "old", "updatedAt" to 1L)))
        Repo.handle(ev("h", null, "session", obj("id" to "s", "status" to "busy", "updatedAt" to 2L)))
        assertEquals(listOf("s", "old"), Repo.sessions.value["h"]!!.map { it.id })
        Repo.handle(ev("h", null, "session", obj("id" to "s", "status" to "idle", "preview" to "done", "updatedAt" to 3L)))
        assertEquals("done", finished?.preview)
        Repo.handle(ev("h", null, "session.gone", obj("id" to "old")))
        assertEquals(listOf("s"), Repo.sessions.value["h"]!!.map { it.id })
    }
}
