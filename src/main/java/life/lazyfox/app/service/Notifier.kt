/*
 * Registers the notification channels and hooks into the Repo callbacks in init, which must run
 * before anything else because app is lateinit. onPerms receives the whole pending list on every
 * change: it first cancels notices whose ids dropped out, then posts notices for new entries.
 * onTurnFinished posts one notice per finished session. Each Android notification id comes from a
 * prefixed string key through idOf, so cancelFor and cancelPerm can rebuild it instead of storing
 * it. Posting is gated by allowed() and skipped while App.inFront is true.
 */
package life.lazyfox.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import life.lazyfox.app.App
import life.lazyfox.app.MainActivity
import life.lazyfox.app.R
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session

/**
 * Posts notifications for two things: a session is blocked on the user (tool approval, question,
 * plan), and a turn just ended.
 *
 * The notice names the session, and taps land on that session. Permission prompts also carry
 * Approve / Deny buttons that answer through [ActionReceiver].
 *
 * A notification is posted for a given permission once, and cancelled as soon as the permission
 * leaves the pending list.
 */
object Notifier {
    const val CH_LINK = "link"      // the ongoing "connected" notification
    const val CH_NEEDS = "needs"    // a session is waiting on you
    const val CH_DONE = "done"      // a session finished its turn

    /**
     * Keys and action under which openIntent and answerIntent store their values for whoever
     * receives the intents.
     */
    const val EXTRA_HOST = "host"
    const val EXTRA_SESSION = "session"
    const val EXTRA_PERM = "perm"
    const val EXTRA_ALLOW = "allow"
    const val ACTION_ANSWER = "life.lazyfox.app.ANSWER"

    /**
     * Set by init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Context
    /**
     * An id stays here until it leaves the pending list, even if the user swipes its notice away
     * or cancelPerm removes it, so the same permission is not posted again on later list updates.
     */
    private val shown = HashSet<String>()   // permission ids with a live notification

    /**
     * Creating a channel whose id already exists keeps the user's importance choice and only
     * updates the name and description.
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CH_LINK, "Connection", NotificationManager.IMPORTANCE_MIN).apply {
            description = "Shown while Lazyfox stays connected in the background"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(CH_NEEDS, "Needs you", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "A session is waiting for a permission, an answer or a plan approval"
        })
        nm.createNotificationChannel(NotificationChannel(CH_DONE, "Finished", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "A session finished its turn"
        })
        // From here on Repo calls onPerms with the full pending list and onTurnFinished at each
        // turn end.
        Repo.onPermsChanged = ::onPerms
        Repo.onTurnFinished = ::onTurnFinished
    }

    /**
     * Below API 33 only the in-app preference counts; from 33 on the runtime POST_NOTIFICATIONS
     * grant is also required.
     */
    fun allowed(): Boolean {
        if (!Prefs.notifications.value) return false
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                app, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    /** Pulls a readable line out of a plan document: strip markdown markers and skip blank lines. */
    private fun planSummary(plan: String): String =
        plan.lineSequence()
            .map { it.trim().trimStart('#', '-', '*', '>', ' ').replace("**", "").replace("`", "") }
            .firstOrNull { it.isNotBlank() }.orEmpty().take(140)

    /**
     * A 40-character title becomes its first 35 characters, with trailing spaces trimmed, plus an
     * ellipsis; titles of 36 or fewer characters pass unchanged.
     */
    private fun short(title: String): String = if (title.length > 36) title.take(35).trimEnd() + "…" else title

    /**
     * The mask keeps 27 bits, so ids fall in 1000..134218727; for example a hash of -1 gives
     * 134217727 + 1000. Different keys can share an id.
     */
    private fun idOf(key: String) = (key.hashCode() and 0x7FFFFFF) + 1000

    private fun openIntent(hostId: String, sessionId: String): PendingIntent {
        val i = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_HOST, hostId)
            putExtra(EXTRA_SESSION, sessionId)
            // The request code is always 0 and Intent equality ignores extras, so this per-session
            // URI keeps one session's PendingIntent from overwriting another's extras under
            // FLAG_UPDATE_CURRENT.
            data = Uri.parse("lazyfox-open://$hostId/$sessionId")
        }
        return PendingIntent.getActivity(app, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun answerIntent(p: PendingPerm, allow: Boolean): PendingIntent {
        val i = Intent(app, ActionReceiver::class.java).apply {
            action = ACTION_ANSWER
            putExtra(EXTRA_HOST, p.hostId)
            putExtra(EXTRA_SESSION, p.sessionId)
            putExtra(EXTRA_PERM, p.item.id)
            putExtra(EXTRA_ALLOW, allow)
            // Including allow in the URI gives Approve and Deny separate PendingIntents rather
            // than one shared one.
            data = Uri.parse("lazyfox-answer://${p.hostId}/${p.sessionId}/${p.item.id}/$allow")
        }
        return PendingIntent.getBroadcast(app, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun onPerms(list: List<PendingPerm>) {
        val nm = NotificationManagerCompat.from(app)
        // If ids repeat, the last entry wins.
        val live = list.associateBy { it.item.id }

        // Whatever left the pending list is resolved; drop its notification.
        (shown - live.keys).forEach { id ->
            nm.cancel(idOf("perm:$id"))
            shown.remove(id)
        }
        // Resolved notices are cancelled before this check, so they are cleared even when
        // notifications are turned off.
        if (!allowed()) return

        for (p in list) {
            if (p.item.id in shown) continue
            // The id is not recorded here, so a permission that arrives while the app is in front
            // is posted on a later update once it is in the background.
            if (App.inFront) continue
            shown.add(p.item.id)
            val s = Repo.session(p.hostId, p.sessionId)
            val title = short(s?.displayTitle ?: "Session")
            // "ask" joins the questions, "plan" takes the first readable plan line, and any other
            // kind joins tool and title, e.g. "Bash" and "ls" give "Bash: ls". Blank results fall
            // back to fixed text.
            val (head, body) = when (p.item.kind) {
                "ask" -> "$title needs your answer" to
                    p.item.questions.joinToString("\n") { it.question }.ifBlank { "The model has a question for you" }
                "plan" -> "$title has a plan ready" to
                    planSummary(p.item.plan).ifBlank { "Review the plan and approve it or ask for changes" }
                else -> "$title needs you" to
                    listOf(p.item.tool, p.item.title).filter { it.isNotBlank() }.joinToString(": ")
                        .ifBlank { "A tool wants to run" }
            }
            // The collapsed view shows only the first line of body; BigTextStyle shows all of it
            // when expanded.
            val b = NotificationCompat.Builder(app, CH_NEEDS)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFFFFB020.toInt())
                .setContentTitle(head)
                .setContentText(body.lineSequence().first())
                .setSubText(Repo.host(p.hostId)?.name)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openIntent(p.hostId, p.sessionId))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
            // Only kind "perm" gets answer buttons; "ask", "plan" and other kinds can only open
            // the session.
            if (p.item.kind == "perm") {
                b.addAction(0, "Approve", answerIntent(p, true))
                    .addAction(0, "Deny", answerIntent(p, false))
            }
            // The same "perm:" key is used by cancelPerm and by the cleanup loop above.
            post(idOf("perm:${p.item.id}"), b.build())
        }
    }

    /**
     * A null host means nothing is posted.
     */
    private fun onTurnFinished(host: Host?, s: Session) {
        if (App.inFront || !allowed() || host == null) return
        val n = NotificationCompat.Builder(app, CH_DONE)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(0xFF30D158.toInt())
            .setContentTitle("${short(s.displayTitle)} finished")
            .setContentText(s.preview.ifBlank { "The turn ended. Tap to continue." })
            .setSubText(host.name)
            .setContentIntent(openIntent(host.id, s.id))
            .setAutoCancel(true)
            .build()
        // Keyed by session id alone, so a newer finish replaces the earlier notice for that
        // session.
        post(idOf("done:${s.id}"), n)
    }

    /**
     * Removes only the turn-end notice; permission notices for that session stay.
     */
    fun cancelFor(sessionId: String) {
        NotificationManagerCompat.from(app).cancel(idOf("done:$sessionId"))
    }

    fun cancelPerm(permId: String) {
        NotificationManagerCompat.from(app).cancel(idOf("perm:$permId"))
    }

    /**
     * If notify throws SecurityException, the notice is dropped without error.
     */
    private fun post(id: Int, n: Notification) {
        try { NotificationManagerCompat.from(app).notify(id, n) } catch (_: SecurityException) {}
    }
}
