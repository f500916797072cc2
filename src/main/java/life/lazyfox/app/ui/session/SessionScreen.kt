package life.lazyfox.app.ui.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import life.lazyfox.app.data.Item
import life.lazyfox.app.ui.components.Haptics

// PLACEHOLDER: Session screen: chat, cards, actions and terminal
@Composable
fun SessionScreen(hostId: String, sessionId: String, terminal: Boolean = false) {
}

/** One question's answer on an ask card: the chosen option labels, and the "Other" field (open, text). */
data class Pick(val chosen: Set<String> = emptySet(), val other: Boolean = false, val text: String = "")

// PLACEHOLDER: Session screen: chat, cards, actions and terminal
internal fun submit(item: Item, h: Haptics, sending: MutableState<Boolean>, picks: SnapshotStateList<Pick>, hostId: String, sessionId: String) {
}
