package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.joinPath

internal suspend fun renameEntry(host: Host, entry: FsEntry, path: String, n: String) {
    // The new path keeps the same parent directory, so only the name changes.
    Repo.fsRename(host.id, full(path, entry), joinPath(path, n))
    filesEpoch = filesEpoch + 1
    Repo.say("Renamed to $n")
}
