package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.joinPath
import life.lazyfox.app.ui.Nav

internal suspend fun createAndOpenFile(path: String, n: String, host: Host, nav: Nav) {
    val target = joinPath(path, n)
    // Create the file empty, then open it in the editor.
    Repo.fsWrite(host.id, target, ByteArray(0), false)
    // Bumped before navigating, so the listing includes the new file on return. A failed write
    // stops before opening.
    filesEpoch = filesEpoch + 1
    nav.openFile(host.id, target, mode = "edit")
}
