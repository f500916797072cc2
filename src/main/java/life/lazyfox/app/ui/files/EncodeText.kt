package life.lazyfox.app.ui.files

/** Encode the editor's full text as UTF-8 bytes for saving. */
suspend fun encodeText(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
