package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.joinPath

internal suspend fun createFolder(host: Host, path: String, n: String) {
    Repo.fsMkdir(host.id, joinPath(path, n))
    // Bumped only after fsMkdir returns. A failed mkdir throws before this, so listings aren't
    // refreshed and no message is shown.
    filesEpoch = filesEpoch + 1
    Repo.say("Created folder $n")
}
