/*
 * Exercises each row of the Settings tab on MainActivity under Robolectric with native drawing,
 * against one StandIn relay shared by the class. Before each test the app is paired and the tab
 * opened. A row is changed through the UI, then the effect is checked where it lands: on the
 * relay, the client's connection state, the window's pixels, Robolectric's service records or the
 * Prefs flows. afterRestart runs Prefs.init again before reading a stored value.
 */
package life.lazyfox.app.tabs

import android.Manifest
import android.app.Application
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import life.lazyfox.app.BuildConfig
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Identity
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.service.RelayService
import life.lazyfox.app.ui.theme.DarkFox
import life.lazyfox.app.ui.theme.LightFox
import life.lazyfox.stub.StandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Settings tab against the stand-in; each value also survives a restart of Prefs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTabTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The application context is used for Prefs.init and for Robolectric's record of started and
     * stopped services.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun open() {
        compose.pairWith(stand)
        compose.openTab("Settings")
    }

    /** Types [text] into the row's sheet and saves it. */
    private fun edit(row: String, text: String) {
        // This opens the row's sheet by its label text, replaces the content of the sheet's only
        // text field, then waits until the save has been composed.
        compose.onNodeWithText(row).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
    }

    /**
     * value runs only after Prefs.init has returned; init's own result is discarded.
     */
    private fun <T> afterRestart(value: () -> T): T = Prefs.init(app).let { value() }

    @Test fun relayAddressConnectsShowsItsErrorAndBlankRestoresTheDefault() {
        // A text of only spaces counts as blank, so the relay address falls back to the default
        // shown in the row.
        edit("Relay", "  ")
        assertEquals("wss://relay.example/ws", afterRestart { Prefs.relayUrl.value })
        compose.onNodeWithText("wss://relay.example/ws").assertExists()

        // Pointing the app at the live StandIn brings the client Online and the row to
        // "Connected".
        edit("Relay", stand.url)
        await { RelayClient.state.value == Conn.Online }
        compose.onNodeWithText("Connected").assertExists()
        assertEquals(stand.url, afterRestart { Prefs.relayUrl.value })

        // With the relay stopped, the test waits until the client's last error text appears
        // somewhere on screen. The finally block restarts the relay so later tests in the class
        // find it running.
        stand.stop()
        try {
            await {
                val e = RelayClient.lastError.value
                e != null && compose.onAllNodes(hasText(e)).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            stand.start()
        }
    }

    @Test fun phoneNameIsTheNameTheRelayIsTold() {
        edit("Phone name", "Fox phone")
        // The new name is polled on the relay side, under this phone's Identity.id.
        await { stand.phoneName(Identity.id) == "Fox phone" }
        assertEquals("Fox phone", afterRestart { Prefs.deviceName.value })
    }

    @Test fun darkThemeRecoloursAtOnce() {
        // A point left of the cards shows the screen's background.
        assertEquals(LightFox.bg.toArgb(), compose.pixel(2, 300))
        // Choosing Dark must repaint the same background point after a single idle, with no
        // restart.
        compose.onNodeWithText("Theme").performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.waitForIdle()
        assertEquals(DarkFox.bg.toArgb(), compose.pixel(2, 300))
        assertEquals("dark", afterRestart { Prefs.theme.value })
    }

    @Test fun notificationsSwitchStopsAndStartsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This drains the start and stop records left by pairing and earlier steps, so the next
        // records read belong to the switch.
        while (shadowOf(app).nextStoppedService != null || shadowOf(app).nextStartedService != null) Unit
        compose.onNodeWithText("Notifications").performClick()
        // Switching off stops RelayService and stores false; switching on again starts it.
        assertEquals(RelayService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertEquals(false, afterRestart { Prefs.notifications.value })
        compose.onNodeWithText("Notifications").performClick()
        assertEquals(RelayService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test fun showHiddenFilesSetsTheFlagTheFilesTabReads() {
        compose.onNodeWithText("Show hidden files").performClick()
        assertEquals(true, afterRestart { Prefs.showHidden.value })
        compose.onNodeWithText("Show hidden files").performClick()
        // This second read skips the restart: the in-memory flag is back to false at once.
        assertEquals(false, Prefs.showHidden.value)
    }

    @Test fun terminalFontSizeStepsWithinItsRange() {
        compose.onNodeWithContentDescription("Larger").performClick()
        // One tap of Larger leads to 13, which is stored and shown.
        assertEquals(13, afterRestart { Prefs.termFontSize.value })
        compose.onNodeWithText("13 px").assertExists()
        // The sizes 24 and 8 are set directly on the UI thread. At 24 Larger is disabled, and at 8
        // Smaller is, so these are the ends the buttons stop at.
        compose.runOnUiThread { Prefs.setTermFontSize(24) }
        compose.onNodeWithContentDescription("Larger").assertIsNotEnabled()
        compose.runOnUiThread { Prefs.setTermFontSize(8) }
        compose.onNodeWithContentDescription("Smaller").assertIsNotEnabled()
    }

    @Test fun showsTheAppVersion() {
        // The expected text comes from BuildConfig, so the check holds for any build.
        compose.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()
    }

    companion object {
        /**
         * This StandIn is created without a hosts argument. It is shared by all tests and closed
         * after the class; the relay test stops it and starts it again.
         */
        private val stand by lazy { StandIn.start(root = Files.createTempDirectory("settings").toFile()) }

        @AfterClass @JvmStatic fun close() = stand.close()
    }
}
