package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfer
import life.lazyfox.app.ui.components.formatSize

/**
 * Upload picked files as one transfer, one after another into [dir] on [hostId].
 */
internal suspend fun Transfer.uploadPicked(picked: List<Repo.Picked>, hostId: String, dir: String) {
    picked.forEachIndexed { i, p ->
        title = if (picked.size > 1) "Uploading ${p.name} (${i + 1} of ${picked.size})" else "Uploading ${p.name}"
        // Progress is per file, so it restarts at zero for each one.
        progress = 0f
        detail = if (p.size > 0) formatSize(p.size) else ""
        try {
            Repo.upload(hostId, p, destDir = dir) { progress = it }
        } finally {
            // Also runs when a file fails; the exception then stops the remaining files and skips
            // the summary.
            filesEpoch++ // refresh listing per file as they finish
        }
    }
    Repo.say(
        if (picked.size == 1) "Uploaded ${picked[0].name}" else "${picked.size} files uploaded"
    )
}
