package life.lazyfox.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.service.Notifier
import life.lazyfox.app.service.RelayService
import life.lazyfox.app.ui.AppRoot
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.theme.LazyfoxTheme

class MainActivity : ComponentActivity() {
    val nav = Nav()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with default styles, before setContent.
        enableEdgeToEdge()
        handle(intent)
        setContent {
            val themeName by Prefs.theme.collectAsStateWithLifecycle()
            val dark = when (themeName) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
            // Transparent status+nav bars, icon contrast following the theme.
            DisposableEffect(dark) {
                val style = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                            else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle =
                    if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT))
                // API 29+: turn off the system-enforced contrast scrim behind the nav bar.
                if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
                onDispose { }
            }
            LazyfoxTheme(themeName) { AppRoot(remember { nav }) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    // Re-sync the relay service whenever the UI comes to the foreground.
    override fun onStart() {
        super.onStart()
        RelayService.sync(this)
    }

    private fun handle(intent: Intent?) {
        if (intent == null) return
        val data = intent.data
        if (intent.action == Intent.ACTION_VIEW && data?.scheme == "lazyfox" && data.host == "pair") {
            // A pair link may also carry the relay URL, which the pair screen uses only once the
            // user agrees: any page or app can open such a link.
            nav.openPair(data.getQueryParameter("code"), data.getQueryParameter("relay")); return
        }
        val host = intent.getStringExtra(Notifier.EXTRA_HOST)
        val session = intent.getStringExtra(Notifier.EXTRA_SESSION)
        if (host != null && session != null) {
            Notifier.cancelFor(session); nav.openSession(host, session)
            intent.removeExtra(Notifier.EXTRA_HOST); intent.removeExtra(Notifier.EXTRA_SESSION)
        }
    }
}
