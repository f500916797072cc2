package life.lazyfox.app.data

import java.io.File
import java.io.FileOutputStream

// copyPicked copies the picked content into a new temp file in the cache dir.
internal fun copyPicked(p: Repo.Picked): File {
    val dst = File.createTempFile("upload", null, Repo.app.cacheDir)
    // If the resolver returns null, the empty temp file is still returned.
    // A copy that fails deletes its temp file, since the caller never gets it.
    runCatching {
        Repo.app.contentResolver.openInputStream(p.uri)?.use { input ->
            FileOutputStream(dst).use { out -> input.copyTo(out) }
        }
    }.onFailure { dst.delete() }.getOrThrow()
    return dst
}
