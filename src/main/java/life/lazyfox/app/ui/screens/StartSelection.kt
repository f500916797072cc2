package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState

import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.ui.components.Haptics

/**
 * The returned handler turns on selection mode with this entry already picked. Set addition
 * ignores duplicate names.
 */
private fun startSelection(
    entry: FsEntry,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    haptics: Haptics
): () -> Unit = {
    haptics.heavy()
    selecting.value = true
    selection.value = selection.value + entry.name
}
