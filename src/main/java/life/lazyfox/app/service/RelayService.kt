package life.lazyfox.app.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import life.lazyfox.app.MainActivity
import life.lazyfox.app.R
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo

/** Keeps the relay alive in the background. A low-priority foreground ("link")
 *  notification shows the current status. */
class RelayService : Service() {
    /**
     * The Main dispatcher keeps startFg on the main thread. onDestroy cancels this scope, so the
     * status collector stops with the service.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        RelayClient.start(applicationContext)
        // Promotes the service in onCreate because a service started with startForegroundService
        // must call startForeground soon after starting. The live status replaces this text
        // afterwards.
        startFg("Connected to your devices")
        // Live-update the status line so the user sees when something's waiting.
        scope.launch {
            // Order sets priority: offline beats waiting permissions, which beat live sessions.
            // For example, online with 2 perms and 3 live sessions shows "2 waiting for you". Live
            // sessions are counted across all hosts, so {a: 2 live, b: 1 live} gives 3.
            combine(RelayClient.state, Repo.sessions, Repo.perms) { conn, sess, perms ->
                val live = sess.values.sumOf { it.count { s -> s.live } }
                when {
                    conn != Conn.Online -> "Reconnecting…"
                    perms.isNotEmpty() -> "${perms.size} waiting for you"
                    // For example, 1 gives "1 live session" and 2 gives "2 live sessions".
                    live > 0 -> "$live live session${if (live == 1) "" else "s"}"
                    else -> "Connected to your devices"
                }
            }.distinctUntilChanged().collect { startFg(it) }
        }
    }

    /**
     * Called again on every status change. Each call reposts under id 1, so the one notification's
     * text is replaced in place.
     */
    private fun startFg(text: String) {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(this, Notifier.CH_LINK)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Lazyfox")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        try {
            // API 34 and later need a foreground service type passed here.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(1, n)
        } catch (e: Exception) {
            // Foreground promotion can be refused; stop cleanly instead of crashing.
            stopSelf()
        }
    }

    // START_STICKY: if the service is killed and restarted with a null intent, it
    // carries on and reconnects the relay.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Cancelled before teardown so no queued status update calls startFg on a destroyed
        // service.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /// Start the relay foreground service only when it's wanted (a device is
        /// paired and notifications are allowed); otherwise stop it.
        fun sync(ctx: Context) {
            // The same explicit intent serves both start and stop, so either branch targets this
            // service.
            val i = Intent(ctx, RelayService::class.java)
            // Both conditions are read only at call time. Callers must call sync again when either
            // one changes.
            if (Notifier.allowed() && Repo.hosts.value.isNotEmpty()) {
                // Best-effort: starting a foreground service can be refused; the
                // failure is ignored.
                runCatching { ContextCompat.startForegroundService(ctx, i) }
            } else ctx.stopService(i)
        }

    }
}
