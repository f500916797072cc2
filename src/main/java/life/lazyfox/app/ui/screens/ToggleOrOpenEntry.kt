package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState

import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.components.Haptics

private fun toggleOrOpen(
    entry: FsEntry,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    haptics: Haptics,
    entries: List<FsEntry>,
    open: (List<FsEntry>, Nav, Host?, String, FsEntry) -> Unit,
    nav: Nav,
    host: Host?,
    path: String,
    picked: Boolean,
): () -> Unit = {
    if (selecting.value) {
        haptics.tick()
        // Selection is keyed by name, so same-named entries toggle together. Toggling depends on
        // picked matching current membership.
        selection.value = if (picked) selection.value - entry.name else selection.value + entry.name
    } else {
        // Outside selection mode, the tap opens the entry.
        open(entries, nav, host, path, entry)
    }
}
