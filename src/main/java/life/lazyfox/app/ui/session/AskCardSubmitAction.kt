package life.lazyfox.app.ui.session

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import life.lazyfox.app.data.Item
import life.lazyfox.app.ui.components.Haptics

/** Submit action bound to the card's current state. */
internal fun askCardSubmitAction(
    item: Item, h: Haptics, sendingState: MutableState<Boolean>,
    picks: SnapshotStateList<Pick>, hostId: String, sessionId: String
): () -> Unit = { submit(item, h, sendingState, picks, hostId, sessionId) }
