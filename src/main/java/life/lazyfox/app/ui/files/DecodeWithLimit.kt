package life.lazyfox.app.ui.files

/** Decode file bytes as text for the editor. Files larger than 1 MiB are
 *  refused (null) instead of being decoded. */
suspend fun decodeWithLimit(bytes: ByteArray): String? =
    if (bytes.size > 1_048_576) null else decodeStrict(bytes)
