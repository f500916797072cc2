package life.lazyfox.app.service

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import life.lazyfox.app.App
import life.lazyfox.app.MainActivity
import life.lazyfox.app.await
import life.lazyfox.app.call
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.RelayEvent
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.Route
import life.lazyfox.stub.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The link service and the notices, in the app App.onCreate started, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Non-null assertion: the platform NotificationManager is always present under Robolectric.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val nm get() = shadowOf(manager)
    /** Each test has its own two computers, whose ids start afresh. */
    private val stand = StandIn.start(root = Files.createTempDirectory("lazyfox").toFile(), hosts = 2)
    private val home get() = stand.hosts[0].root.path

    @Before
    fun paired() {
        // Granted up front so notices can post. The prompt test withdraws it again.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Prefs.setRelayUrl(stand.url)
        // The objects outlive each test's app: wait for this app's own welcome.
        val welcome = Repo.scope.async(start = CoroutineStart.UNDISPATCHED) {
            RelayClient.events.first { it is RelayEvent.Welcome }
        }
        RelayClient.reconnect(app)
        await { welcome.isCompleted }
        call { Repo.pair(stand.code) }
        await { Repo.hosts.value.isNotEmpty() }
    }

    /** The app's objects outlive each test: what a test started goes, so the next starts from none. */
    @After
    fun removeSessions() {
        // Removes every session on every paired host, one call at a time, so RelayService and the
        // notices start the next test from zero sessions.
        for (h in Repo.hosts.value.map { it.id }) Repo.sessions.value[h].orEmpty().forEach { s -> call { Repo.remove(h, s.id) } }
        // Removing sessions clears their pending items too. Waiting here keeps them out of the
        // next test's counts.
        await { Repo.perms.value.isEmpty() }
        stand.close()
    }

    /**
     * Starts an echo session on h1 in the first host's root, sending prompt as its first message.
     */
    private fun start(prompt: String) = call { Repo.startSession("h1", "echo", home, provider = "echo", prompt = prompt) }
    private fun posted(channel: String) = nm.allNotifications.filter { it.channelId == channel }
    /**
     * A missing extra gives the string "null", since toString is called on a null CharSequence.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    /**
     * Each next call pops one recorded intent, so the loop empties the queue and returns the last
     * class name, or null if nothing was queued. A later call then sees only services started or
     * stopped after this one.
     */
    private fun lastService(stopped: Boolean): String? {
        var last: String? = null
        while (true) {
            val i = (if (stopped) shadowOf(app).nextStoppedService else shadowOf(app).nextStartedService) ?: return last
            last = i.component?.className
        }
    }

    @Test
    fun promptOnceThenTheLinkServiceFollowsPairing() {
        // Denied here so the app has reason to ask at launch.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            lateinit var act: MainActivity
            sc.onActivity { act = it }
            // AppRoot asks on Android 13+ once a computer is paired, and remembers that it asked.
            await { shadowOf(act).lastRequestedPermission != null }
            val req = shadowOf(act).lastRequestedPermission
            assertEquals(listOf(POST_NOTIFICATIONS), req.requestedPermissions.toList())
            assertTrue(Prefs.askedNotifications.value)
            // Drains the started-service queue, so the check after the grant sees only what the
            // grant caused.
            lastService(false)
            shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
            // The activity's callback gets the grant result, and that result is what starts
            // RelayService.
            act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            assertEquals(RelayService::class.java.name, lastService(false))
            // Clears earlier stops, so the wait below matches only the stop that unpairing causes.
            lastService(true)
            // With no paired host left, the link service is stopped.
            call { Repo.unpair("h1"); Repo.unpair("h2") }
            await { lastService(true) == RelayService::class.java.name }
        }
    }

    @Test
    fun linkNoticeShowsTheLiveStatus() {
        val svc = Robolectric.buildService(RelayService::class.java).create().get()
        // Re-reads the service's latest foreground notice on each call, so the waits below see
        // every update.
        val fg = { shadowOf(svc).lastForegroundNotification }
        assertEquals(Notifier.CH_LINK, fg().channelId)
        await { fg().text(Notification.EXTRA_TEXT) == "Connected to your devices" }
        val s = start("/perm ls")
        // One item is now waiting for an answer, and the status text counts it ahead of the live
        // session.
        await { fg().text(Notification.EXTRA_TEXT) == "1 waiting for you" }
        call { Repo.answerPermission("h1", s.id, Repo.perms.value.single().item.id, true) }
        await { fg().text(Notification.EXTRA_TEXT) == "1 live session" }
        stand.stop()
        try {
            await { fg().text(Notification.EXTRA_TEXT) == "Reconnecting…" }
        } finally {
            stand.start()
        }
    }

    @Test
    fun needsNoticesOncePerItemAndDenyFromTheNotice() {
        start("/ask Go on?")
        await { posted(Notifier.CH_NEEDS).isNotEmpty() }
        val ask = posted(Notifier.CH_NEEDS).single()
        assertTrue(ask.text(Notification.EXTRA_TITLE).endsWith(" needs your answer"))
        // An ask carries no actions: it is answered in the app.
        assertEquals("Go on?" to 0, ask.text(Notification.EXTRA_TEXT) to (ask.actions?.size ?: 0))
        // Dismissed by hand, it is not posted again when another item arrives.
        manager.cancelAll()
        val s = start("/perm ls")
        await { posted(Notifier.CH_NEEDS).isNotEmpty() }
        val perm = posted(Notifier.CH_NEEDS).single()
        assertEquals("Bash: Run ls", perm.text(Notification.EXTRA_TEXT))
        assertEquals(listOf("Approve", "Deny"), perm.actions.map { it.title.toString() })
        // actions[1] is Deny. Sending its PendingIntent settles the permission without opening the
        // app.
        perm.actions[1].actionIntent.send()
        // Settled at the stand-in: its turn ends, and the notice goes.
        await { Repo.session("h1", s.id)?.status == "idle" && posted(Notifier.CH_NEEDS).isEmpty() }
        // One item is left: the first "/ask", still unanswered. Its notice was dismissed by hand
        // and was not posted again.
        assertEquals(1, Repo.perms.value.size)
    }

    @Test
    fun twoHostsWaitingAtOnceGiveTwoNoticesEachAnsweredOnItsOwnHost() {
        // Each value pairs a host id with a session id, for the idle check below.
        val one = "h1" to start("/perm ls").id
        val two = "h2" to call { Repo.startSession("h2", "echo", stand.hosts[1].root.path, provider = "echo", prompt = "/perm pwd") }.id
        await { posted(Notifier.CH_NEEDS).size == 2 }
        for ((s, text) in listOf(one to "Bash: Run ls", two to "Bash: Run pwd")) {
            // actions[0] is Approve. Each notice's action settles its item on the host that raised
            // it.
            posted(Notifier.CH_NEEDS).single { it.text(Notification.EXTRA_TEXT) == text }.actions[0].actionIntent.send()
            await { Repo.session(s.first, s.second)?.status == "idle" && posted(Notifier.CH_NEEDS).none { it.text(Notification.EXTRA_TEXT) == text } }
        }
        assertTrue(posted(Notifier.CH_NEEDS).isEmpty())
    }

    @Test
    fun finishedNoticeOpensItsSession() {
        // A plain prompt ends its turn on its own, which posts a finished notice.
        val s = start("one two")
        await { posted(Notifier.CH_DONE).isNotEmpty() }
        val done = posted(Notifier.CH_DONE).single()
        assertTrue(done.text(Notification.EXTRA_TITLE).endsWith(" finished"))
        done.contentIntent.send()
        // Sending the content intent records an activity start, and that intent is launched to
        // read where it lands.
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use { sc ->
            sc.onActivity { assertEquals(Route.SessionRoute("h1", s.id), it.nav.stack.last()) }
        }
        // Opening the session clears its finished notice.
        assertTrue(posted(Notifier.CH_DONE).isEmpty())
    }

    @Test
    fun channelsAndHeldNotices() {
        // Maps each channel id to its importance. The expected map also fixes the set of channels
        // at exactly these three.
        val importance = nm.notificationChannels.associate { it.id to it.importance }
        assertEquals(
            mapOf("link" to NotificationManager.IMPORTANCE_MIN, "needs" to NotificationManager.IMPORTANCE_HIGH, "done" to NotificationManager.IMPORTANCE_DEFAULT),
            importance,
        )
        // Turned off: nothing is posted, and the link service is stopped.
        Prefs.setNotifications(false)
        // sync reads the setting, and with notices off it stops the link service.
        RelayService.sync(app)
        assertEquals(RelayService::class.java.name, lastService(true))
        start("/perm ls")
        // The item is held in Repo, and no notice is posted.
        await { Repo.perms.value.size == 1 }
        Prefs.setNotifications(true)
        // In front (as the process lifecycle marks it): the app shows it itself.
        App.inFront = true
        start("/perm pwd")
        await { Repo.perms.value.size == 2 }
        // Empty across every channel: the link service is stopped, and the second item is held
        // while the app is in front.
        assertTrue(nm.allNotifications.isEmpty())
        // Back in the background, the next change posts what was held.
        App.inFront = false
        start("/plan Do it")
        // The next change posts everything held: the two permissions and the plan make three.
        await { posted(Notifier.CH_NEEDS).size == 3 }
    }
}
