package life.lazyfox.app.devices

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.file.Files
import life.lazyfox.app.MainActivity
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.screens.readQr
import life.lazyfox.app.ui.screens.scannedCode
import life.lazyfox.stub.StandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Onboarding, pairing (link, typed code, QR) and the Devices tab against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height, so both device cards fit above the tab bar
class DevicesTest {
    companion object {
        private val root = Files.createTempDirectory("devices").toFile()
        private val relay = StandIn.start(root = root, hosts = 2)

        @AfterClass @JvmStatic
        fun down() {
            relay.close()
            root.deleteRecursively()
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val link get() = "lazyfox://pair?code=${relay.code}&relay=${relay.url}"

    /** Opens MainActivity as a tapped link would, or as the launcher would on the stand-in's relay. */
    private fun open(link: String? = null): ActivityScenario<MainActivity> {
        val intent = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link)) else Intent()
        if (link == null) { Prefs.setRelayUrl(relay.url); RelayClient.reconnect(app) }
        return ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    /** Agrees to the link's relay, as a user pairing through it does. */
    private fun useLinkRelay() { see("Use this relay"); compose.onNodeWithText("Use this relay").performClick() }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun see(text: String) = compose.waitUntil(10_000) { count(text) > 0 }
    /** Waits until a sheet has closed, so the next tap reaches the screen under it. */
    private fun closed(title: String) = compose.waitUntil(10_000) { count(title) == 0 }

    @Test
    fun pairLinkFillsTheCodeAndPairingBringsTheTabs() {
        open(link).use {
            see("Pair a computer")
            compose.onNodeWithText(relay.code).assertExists()
            // The link's relay is shown, and used only once the user agrees.
            compose.onNodeWithText("This link pairs through ${relay.url}").assertExists()
            assertEquals("wss://relay.example/ws", Prefs.relayUrl.value)
            useLinkRelay()
            compose.onNodeWithText("Pair").performClick()
            see("Devices")
            assertEquals(listOf("h1", "h2"), Repo.hosts.value.map { it.id })
        }
    }

    @Test
    fun onboardingLeadsToPairingWhereAWrongCodeIsRefused() {
        open().use {
            see("Your computers, from your phone")
            compose.onNodeWithText("Pair a computer").performClick()
            see("Pairing code")
            compose.onNode(hasSetTextAction()).performTextInput("000000")
            compose.onNodeWithText("Pair").performClick()
            // The reason shows under the field and the screen stays.
            see(Repo.friendly("wrong code"))
            compose.onNodeWithText("Pair a computer").assertExists()
            assertEquals(emptyList<Any>(), Repo.hosts.value)
        }
    }

    @Test
    fun scanWithNoCameraIsAMessageAndTheCodeStillPairs() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open(link).use {
            see("Pair a computer")
            compose.onNodeWithText("Scan a QR code").performClick()
            see("The camera could not be opened")
            useLinkRelay()
            compose.onNodeWithText("Pair").performClick()
            see("Devices")
        }
    }

    @Test
    fun devicesTabRenamesSelectsAndUnpairs() {
        open(link).use {
            see("Pair a computer")
            useLinkRelay()
            compose.onNodeWithText("Pair").performClick()
            see("Devices")
            compose.onNodeWithText("Devices").performClick()
            see("0 live")
            assertEquals(2, count("Online"))
            // Rename the first computer.
            compose.onAllNodesWithText("Rename")[0].performClick()
            see("Rename device")
            compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Desk")
            compose.onAllNodesWithText("Rename").onLast().performClick()
            see("Desk")
            closed("Rename device")
            // Opening the second makes it the one Home shows.
            compose.onNodeWithText(relay.hosts[1].name).performClick()
            compose.waitUntil(5_000) { Repo.selectedHostId.value == "h2" }
            compose.onAllNodesWithText("Devices")[0].performClick()
            // Unpairing both leaves the app on onboarding.
            for (name in listOf("Desk", relay.hosts[1].name)) {
                see(name)
                compose.onAllNodesWithText("Unpair")[0].performClick()
                see("Unpair $name?")
                compose.onAllNodesWithText("Unpair").onLast().performClick()
                closed("Unpair $name?")
                closed(name)
            }
            see("Your computers, from your phone")
        }
    }

    @Test
    fun qrCodesGiveTheLinksCodeOrABareCode() {
        // A 240-pixel code in a frame whose rows are 256 bytes apart, as camera planes often are.
        fun frame(text: String?): ByteArray {
            val m = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
            return ByteArray(256 * 240) { i -> if (m != null && i % 256 < 240 && m[i % 256, i / 256]) 0 else -1 }
        }
        assertEquals(relay.code, scannedCode(readQr(frame(link), 256, 240, 240)!!, app))
        assertEquals(relay.url, Prefs.relayUrl.value)
        assertEquals("123456", scannedCode(readQr(frame("123456"), 256, 240, 240)!!, app))
        assertNull(readQr(frame(null), 256, 240, 240))
    }
}
