package life.lazyfox.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Repo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not part of the test run (its name matches no surefire pattern): `./start` runs it alone to show
 * the app against the stand-in. Robolectric has already run App.onCreate from the manifest; the
 * pair link from `lazyfox.link` opens MainActivity through its manifest entry, as a tapped link
 * would. After `lazyfox.seconds` it prints the texts on screen and saves `lazyfox.shot` (PNG).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    /** Lets the main looper run until [done] or [end] (epoch ms). */
    private fun runUntil(end: Long, done: () -> Boolean) {
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun run() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("lazyfox.link")))
        // Resolved from the manifest's intent filter, not named by hand.
        val entry = ctx.packageManager.resolveActivity(link, 0)?.activityInfo
            ?: error("no activity takes ${link.data}")
        link.setClassName(entry.packageName, entry.name)
        val seconds = System.getProperty("lazyfox.seconds", "10").toLong()
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            val end = System.currentTimeMillis() + seconds * 1000
            // The pair screen offers the link's relay; agree, as the user would.
            val agree = hasText("Use this relay")
            runUntil(end) { compose.onAllNodes(agree).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(agree).performClick()
            runUntil(end) { Repo.hostsKnown.value }
            // What the pair screen's button does with the link's code: pair, then leave the screen.
            val code = link.data?.getQueryParameter("code")
            if (Repo.hosts.value.isEmpty() && code != null) {
                Repo.act { Repo.pair(code) }
                runUntil(end) { Repo.hosts.value.isNotEmpty() }
                scenario.onActivity { if (it.nav.stack.lastOrNull() is Route.PairRoute) it.nav.back() }
            }
            runUntil(end) { false }
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            println("== On screen:"); texts.forEach { println("  $it") }
            scenario.onActivity { a ->
                val view = a.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                var done = false
                PixelCopy.request(a.window, shot, { done = true }, Handler(Looper.getMainLooper()))
                while (!done) shadowOf(Looper.getMainLooper()).idle()
                val out = File(System.getProperty("lazyfox.shot", "target/start.png"))
                out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: ${out.absolutePath}")
            }
        }
    }
}
