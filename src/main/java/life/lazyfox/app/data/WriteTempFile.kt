/*
 * Saves bytes to a new uniquely named ".tmp" file in the app cache directory, returned to the
 * caller.
 */
package life.lazyfox.app.data

import java.io.File

fun writeTempFile(bytes: ByteArray): File {
    val out = File.createTempFile("save", null, Repo.app.cacheDir)
    out.writeBytes(bytes)
    return out
}
