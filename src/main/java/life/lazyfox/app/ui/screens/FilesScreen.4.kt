package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.FsListing
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfers
import life.lazyfox.app.data.fileKind
import life.lazyfox.app.data.joinPath
import life.lazyfox.app.data.parentPath
import life.lazyfox.app.ui.Nav

/**
 * Current folder per host id, kept at file level for the whole process; writes recompose anything
 * reading it.
 */
private val filePaths = mutableStateMapOf<String, String>()

private fun hostsOf(hosts: State<List<Host>>) = hosts.value

private fun selectedHostOf(selectedHost: State<String>) = selectedHost.value

private fun infosOf(infos: State<Map<String, HostInfo>>) = infos.value

internal fun hiddenOf(hidden: State<Boolean>) = hidden.value

internal fun goTo(host: Host, p: String) { filePaths[host.id] = p }

private fun loadingOf(loading: MutableState<Boolean>) = loading.value

private fun setLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

internal fun errorOf(error: MutableState<String>) = error.value

private fun setError(error: MutableState<String>, value: String) { error.value = value }

internal fun reloadOf(reload: MutableIntState) = reload.intValue

internal fun setReload(reload: MutableIntState, value: Int) { reload.intValue = value }

private fun refreshingOf(refreshing: MutableState<Boolean>) = refreshing.value

private fun setRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }

private fun switcherOf(switcher: MutableState<Boolean>) = switcher.value

internal fun setSwitcher(switcher: MutableState<Boolean>, value: Boolean) { switcher.value = value }

internal fun sortOf(sort: MutableState<SortBy>) = sort.value

private fun setSort(sort: MutableState<SortBy>, by: SortBy) { sort.value = by }

internal fun queryOf(query: MutableState<String>) = query.value

internal fun setQuery(query: MutableState<String>, value: String) { query.value = value }

internal fun selectionOf(selection: MutableState<Set<String>>) = selection.value

internal fun setSelection(selection: MutableState<Set<String>>, value: Set<String>) { selection.value = value }

internal fun selectingOf(selecting: MutableState<Boolean>) = selecting.value

internal fun setSelecting(selecting: MutableState<Boolean>, value: Boolean) { selecting.value = value }

private fun entrySheetOf(entrySheet: MutableState<FsEntry?>) = entrySheet.value

internal fun setEntrySheet(entrySheet: MutableState<FsEntry?>, entry: FsEntry?) { entrySheet.value = entry }

private fun newSheetOf(newSheet: MutableState<Boolean>) = newSheet.value

internal fun setNewSheet(newSheet: MutableState<Boolean>, value: Boolean) { newSheet.value = value }

private fun sortSheetOf(sortSheet: MutableState<Boolean>) = sortSheet.value

internal fun setSortSheet(sortSheet: MutableState<Boolean>, value: Boolean) { sortSheet.value = value }

private fun newFolderOf(newFolder: MutableState<Boolean>) = newFolder.value

private fun setNewFolder(newFolder: MutableState<Boolean>, value: Boolean) { newFolder.value = value }

private fun newFileOf(newFile: MutableState<Boolean>) = newFile.value

private fun setNewFile(newFile: MutableState<Boolean>, value: Boolean) { newFile.value = value }

private fun renameOf(rename: MutableState<FsEntry?>) = rename.value

private fun setRename(rename: MutableState<FsEntry?>, entry: FsEntry?) { rename.value = entry }

private fun detailsOf(details: MutableState<FsEntry?>) = details.value

private fun setDetails(details: MutableState<FsEntry?>, entry: FsEntry?) { details.value = entry }

private fun deleteOf(delete: MutableState<List<FsEntry>>) = delete.value

internal fun setDelete(delete: MutableState<List<FsEntry>>, value: List<FsEntry>) { delete.value = value }

/** Handle back inside Files: exit selection first; otherwise step up a directory. */
private fun navigateUp(
    listing: FsListing?,
    path: String,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    host: Host
) {
    // An active selection takes priority, so back clears it and stays in the same folder.
    if (selectingOf(selecting)) {
        setSelecting(selecting, false); setSelection(selection, emptySet())
    } else {
        // Prefer the listing's parent; fall back to the textual parent of the path.
        val parent = listing?.parent ?: parentPath(path)
        goTo(host, parent)
    }
}

internal fun full(path: String, e: FsEntry) = joinPath(path, e.name)

private fun hostFile(host: Host, path: String, e: FsEntry) =
    HostFile(host.id, full(path, e), e.size, e.mtime, "", e.mode)

internal fun endSelection(selecting: MutableState<Boolean>, selection: MutableState<Set<String>>) {
    setSelecting(selecting, false); setSelection(selection, emptySet())
}

internal fun openEntry(entries: List<FsEntry>, nav: Nav, host: Host, path: String, e: FsEntry) {
    // Folders navigate in place rather than opening a viewer.
    if (e.dir) { goTo(host, full(path, e)); return }
    // Only an opened image gets a gallery: every non-folder image in this listing, in listing
    // order, including the opened file. Other files get an empty list.
    val images = if (
        fileKind(e.name) == FileKind.Image
    ) {
        entries
            .filter { !it.dir && fileKind(it.name) == FileKind.Image }
            .map { full(path, it) }
    } else {
        emptyList()
    }
    nav.openFile(host.id, full(path, e), images)
}

internal fun paste(path: String, names: Set<String>, clip: Clipboard) {
    val dest = path
    // Names already in the destination; grows with each pasted item.
    val taken = names.toMutableSet()
    // The clipboard is cleared before any transfer work starts, so the same clip cannot be pasted
    // twice; nothing here restores it if the transfer fails.
    clipboard = null
    Transfers.run(
        title = if (clip.move) "Moving…" else "Copying…",
        fallback = if (clip.move) "Could not move" else "Could not copy"
    ) { transfer ->
        var done = 0
        try {
            // A thrown RelayException ends the loop, so items already copied or moved stay in
            // place and the rest are skipped.
            for ((i, src) in clip.paths.withIndex()) {
                var name = src.substringAfterLast('/')
                // The "(i of n)" suffix appears only for multi-item pastes, e.g. "Copying a.txt (2
                // of 3)".
                transfer.title = (if (clip.move) "Moving " else "Copying ") + name +
                    if (clip.paths.size > 1) " (${i + 1} of ${clip.paths.size})" else ""
                // Refuse to copy or move a folder into itself.
                if (dest == src || dest.startsWith("$src/"))
                    throw RelayException("cannot put a folder inside itself")
                if (clip.move) {
                    // Skipped items do not count towards done, so the summary reports only items
                    // actually moved.
                    if (parentPath(src) == dest) continue     // moving an item to where it already is
                    // Refuse to overwrite a name already in the destination.
                    if (name in taken) throw RelayException("“$name” already exists in this folder")
                    Repo.fsRename(clip.hostId, src, joinPath(dest, name))
                    // Recording the moved name makes a later source with the same name fail, e.g.
                    // "x/a" then "y/a" into one folder.
                    taken += name
                } else {
                    // Pick a free name when the destination already has this one.
                    if (name in taken) name = copyName(name, taken)
                    Repo.fsCopy(clip.hostId, src, joinPath(dest, name))
                    // Recording the chosen name keeps later copies from picking it again.
                    taken += name
                }
                done++
            }
            // Reached only when every item succeeds or is skipped.
            Repo.say(if (clip.move) "Moved ${plural(done, "item")} here" else "Copied ${plural(done, "item")} here")
        } finally {
            // Bump the files epoch even when stopping partway through.
            filesEpoch++
        }
    }
}
