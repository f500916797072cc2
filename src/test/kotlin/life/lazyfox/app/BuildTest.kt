/*
 * Robolectric tests that check two things: the app's resources resolve through their R ids, and
 * the data model follows its rules. The rules covered are how a session picks its display title,
 * which statuses count as live, when a slash command opens the terminal, and how JSON with missing
 * keys is decoded.
 */
package life.lazyfox.app

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import life.lazyfox.app.data.Caps
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Session
import life.lazyfox.app.data.SlashCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The linked resources under Robolectric, and the data model rules. */
@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun readsTheAppsResourcesByTheIdsOfRJava() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Each lookup fails if the id does not resolve, so this test checks that the resources are
        // linked, along with a few of their values.
        assertEquals("Lazyfox", ctx.getString(R.string.app_name))
        assertEquals(0xFF2A5BFF.toInt(), ContextCompat.getColor(ctx, R.color.ic_bg_a))
        assertEquals(0xFFF4F4F6.toInt(), ContextCompat.getColor(ctx, R.color.window_bg))
        assertTrue(ctx.resources.getBoolean(R.bool.light_bars))
        assertNotNull(ResourcesCompat.getFont(ctx, R.font.inter))
        assertNotNull(ResourcesCompat.getFont(ctx, R.font.jbmono))
        assertNotNull(ContextCompat.getDrawable(ctx, R.drawable.ic_notif))
    }

    @Test
    fun sessionTitleFallsBackToCwdThenSession() {
        assertEquals("Fix", Session("s", title = "Fix", cwd = "/a/proj").displayTitle)
        assertEquals("proj", Session("s", cwd = "/a/proj").displayTitle)
        // With a trailing slash the last path segment is empty, so the title falls back to
        // "Session" rather than "proj".
        assertEquals("Session", Session("s", cwd = "/a/proj/").displayTitle)
    }

    @Test
    fun onlyExitedSessionsAreNotLive() {
        assertFalse(Session("s", status = "exited").live)
        // Any status other than "exited" counts as live, including unknown ones.
        assertTrue(Session("s", status = "someday").live)
    }

    @Test
    fun slashCommandOpensTheTerminalByItsUiMode() {
        // "always" opens the terminal whatever the argument is; "noargs" opens it only for a blank
        // argument, and " " counts as blank.
        assertTrue(SlashCommand("a", ui = "always").opensTerminal("x"))
        assertTrue(SlashCommand("n", ui = "noargs").opensTerminal(" "))
        assertFalse(SlashCommand("n", ui = "noargs").opensTerminal("x"))
        // A command with the default mode never opens the terminal, even when it has no argument.
        assertFalse(SlashCommand("b").opensTerminal(""))
    }

    @Test
    fun missingKeysDecodeToDefaultsButHostNeedsAnId() {
        // Every Caps field has a default, so an empty object decodes to Caps().
        assertEquals(Caps(), Json.decodeFromString<Caps>("{}"))
        val h = Json.decodeFromString<Host>("""{"id":"h1","online":true}""")
        assertEquals(Host("h1", online = true), h)
        // The id has no default, so a Host without one fails to decode.
        assertThrows(SerializationException::class.java) { Json.decodeFromString<Host>("""{"name":"x"}""") }
    }
}
