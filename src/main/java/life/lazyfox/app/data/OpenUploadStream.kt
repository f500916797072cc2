package life.lazyfox.app.data

import android.net.Uri

/**
 * Returns null if the provider has no stream; caller must close it.
 */
internal suspend fun openUploadStream(source: Uri) = Repo.app.contentResolver.openInputStream(source)
