package life.lazyfox.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo

/** Approve / Deny from a permission notification, answered without opening the app. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Notifier.ACTION_ANSWER) return
        val host = intent.getStringExtra(Notifier.EXTRA_HOST) ?: return
        val session = intent.getStringExtra(Notifier.EXTRA_SESSION) ?: return
        val perm = intent.getStringExtra(Notifier.EXTRA_PERM) ?: return
        val allow = intent.getBooleanExtra(Notifier.EXTRA_ALLOW, false)
        // goAsync keeps the process alive until the answer has gone out.
        val pending = goAsync()
        Repo.scope.launch {
            try {
                Repo.answerPermission(host, session, perm, allow)
                Notifier.cancelPerm(perm)
            } catch (e: RelayException) {
                // The notice stays, so the person can try again or open the session.
                Repo.say(Repo.friendly(e.reason))
            } finally {
                pending.finish()
            }
        }
    }
}
