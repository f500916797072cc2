package life.lazyfox.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The JSON and path helpers every relay call and file screen rests on. */
class HelpersTest {

    @Test
    fun jsonBuilderAndGetters() {
        val o = obj("a" to "x", "n" to 3L, "b" to true, "none" to null, "l" to listOf("p", 1), "o" to obj("k" to 1))
        // A null value leaves the key out, lists become arrays.
        assertFalse("none" in o)
        assertEquals(JsonArray(listOf(JsonPrimitive("p"), JsonPrimitive(1))), arr(o, "l"))
        assertEquals("x", o.str("a"))
        assertEquals(3L, long_(o, "n"))
        assertEquals(1, int_(obj(o, "o")!!, "k"))
        assertTrue(o.bool("b"))
        // Missing keys, JSON null and values of another type all read as absent.
        val odd = buildJsonObject { put("z", JsonNull); put("s", "text") }
        assertNull(str(odd, "z"))
        assertNull(odd.obj("s"))
        assertNull(arr(odd, "s"))
        assertNull(long_(odd, "s"))
        assertFalse(odd.bool("missing"))
        assertFalse(odd.bool("s"))
        // Item and the like come from other programs: unknown keys are skipped.
        val item = J.decodeFromString(Item.serializer(), """{"id":"i","kind":"perm","extra":1}""")
        assertEquals("perm", item.kind)
        assertTrue(jPretty.encodeToString(Item.serializer(), item).contains("\n"))
    }

    @Test
    fun paths() {
        assertEquals("/a", joinPath("/", "a"))
        assertEquals("/x/a", joinPath("/x", "a"))
        assertEquals("/x/a", joinPath("/x/", "a"))
        assertEquals("/", parentPath("/"))
        assertEquals("/", parentPath("/a"))
        assertEquals("/a", parentPath("/a/b"))
        assertEquals("/a", parentPath("/a/b/"))
        assertEquals("~", shortPath("/home/u", "/home/u/"))
        assertEquals("~/p/q", shortPath("/home/u/p/q", "/home/u"))
        // Only whole segments count as inside home, and a root home changes nothing.
        assertEquals("/home/user2", shortPath("/home/user2", "/home/u"))
        assertEquals("/etc", shortPath("/etc", "/"))
        assertEquals("…/deep/folder", shortPath("/a/very/deep/folder", null, 13))
    }

    @Test
    fun fileTypes() {
        assertEquals("gz", extOf("/a/b.tar.GZ"))
        assertEquals("", extOf("Makefile"))
        assertEquals("", extOf(".bashrc"))
        assertEquals("", extOf("/a.d/file"))
        assertTrue(isTextName("Makefile"))
        assertTrue(isTextName("x.kt"))
        assertFalse(isTextName("x.png"))
        assertEquals(FileKind.Markdown, fileKind("README.md"))
        assertEquals(FileKind.Svg, fileKind("a.svg"))
        assertEquals(FileKind.Image, fileKind("a.JPG"))
        assertEquals(FileKind.Other, fileKind("blob"))
        // A name that says nothing falls back to the mime type.
        assertEquals(FileKind.Video, fileKind("blob", "video/mp4"))
        assertEquals(FileKind.Text, fileKind("blob", "text/plain"))
        assertEquals(FileKind.Pdf, fileKind("x.pdf", "application/octet-stream"))
        // A given mime wins unless it is blank or generic.
        assertEquals("image/x-custom", mimeFor("a.png", "image/x-custom"))
        assertEquals("image/png", mimeFor("a.png", "application/octet-stream"))
        assertEquals("text/plain", mimeFor("notes.txt"))
        assertEquals("application/octet-stream", mimeFor("blob"))
        assertTrue(isImageName("photo", "image/heic"))
        assertTrue(isImageName("a.webp", null))
        assertFalse(isImageName("a.svg"))
    }

    @Test
    fun itemAnswers() {
        val item = J.decodeFromString(
            Item.serializer(),
            """{"id":"1","kind":"ask","state":"pending","answers":{"q1":"yes","q2":["a","b"],"q3":null,"q4":{"k":1}},
               "choices":[{"key":"go","label":"Go ahead"}],"choice":"go"}""",
        )
        assertEquals("yes", item.answerTo("q1"))
        assertEquals("a, b", item.answerTo("q2"))
        assertEquals("", item.answerTo("q3"))
        assertEquals("", item.answerTo("missing"))
        assertEquals("""{"k":1}""", item.answerTo("q4"))
        assertEquals("Go ahead", item.chosenLabel)
        assertTrue(item.needsAnswer)
        // Only pending items of the kinds that wait on the user need an answer.
        assertFalse(item.copy(state = "answered").needsAnswer)
        assertFalse(item.copy(kind = "text").needsAnswer)
        assertTrue(item.copy(kind = "perm").needsAnswer && item.copy(kind = "plan").needsAnswer)
    }
}
