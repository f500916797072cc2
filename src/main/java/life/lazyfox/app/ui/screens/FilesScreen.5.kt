package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfers
import life.lazyfox.app.data.joinPath
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.Haptics
import life.lazyfox.app.ui.theme.fox

fun pick(host: Host, h: Haptics, path: String, selecting: MutableState<Boolean>, selection: MutableState<Set<String>>, selected: List<FsEntry>, move: Boolean) {
    // The clipboard keeps the host id and full paths, so a later paste knows where the entries
    // came from; move marks it as a cut rather than a copy.
    clipboard = Clipboard(host.id, selected.map { full(path, it) }, move)
    endSelection(selecting, selection)
    h.tick()
}

private fun openEntryAction(e: FsEntry, entries: List<FsEntry>, nav: Nav, host: Host, path: String) = open(entries, nav, host, path, e)

private fun editFileAction(nav: Nav, host: Host, e: FsEntry, path: String) = nav.openFile(host.id, full(path, e), mode = "edit")

private fun startSessionAction(nav: Nav, host: Host, e: FsEntry, path: String) = nav.startSession(host.id, path = full(path, e))

private fun renameAction(e: FsEntry, renaming: MutableState<FsEntry?>) = setRenameTarget(renaming, e)

/** Copies [e] into [path] under a name not yet in [names]. */
private fun duplicate(names: Set<String>, host: Host, path: String, e: FsEntry) {
    // The new name is chosen now, from this snapshot of names, before the copy runs; a file
    // created meanwhile under that name is not taken into account.
    val duplicate = copyName(e.name, names)
    Transfers.run(
        "Duplicating ${e.name}",
        failurePrefix = "Could not duplicate",
    ) {
        try {
            Repo.fsCopy(host.id, full(path, e), joinPath(path, duplicate))
            // This message is reached only when fsCopy returns without throwing.
            Repo.say("Created $duplicate")
        } finally {
            // Bump the epoch whether or not the copy succeeded.
            filesEpoch++
        }
    }
}

private fun duplicateAction(e: FsEntry, names: Set<String>, host: Host, path: String) = duplicate(names, host, path, e)

private fun detailsAction(e: FsEntry, target: MutableState<FsEntry?>) = setDetailsTarget(target, e)

@Composable
private fun ActionBar(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(fox.surfaceHigh)
        .border(
            0.5.dp,
            if (fox.isDark) Color.White.copy(0.09f) else Color.Black.copy(0.06f),
            RoundedCornerShape(26.dp),
        ).padding(12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    content = content,
)
