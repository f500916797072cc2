package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfer

internal suspend fun Transfer.deleteTargets(
    targets: List<Pair<String, Boolean>>,
    hostId: String,
) {
    var done = 0
    try {
        targets.forEachIndexed { i, (p, dir) ->
            val name = p.substringAfterLast('/')
            // The position suffix appears only for several targets, e.g. " (2 of 5)".
            val pos = if (targets.size > 1) " (${i + 1} of ${targets.size})" else ""
            title = "Deleting $name$pos"
            Repo.fsDelete(hostId, p, dir)
            done++
        }
        Repo.say(if (targets.size == 1) "Deleted ${targets[0].first.substringAfterLast('/')}" else "Deleted ${plural(done, "item")}")
    } finally {
        filesEpoch = filesEpoch + 1
    }
}
