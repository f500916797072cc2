package life.lazyfox.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Shows each incoming message, then hides it again after a moment. */
private class MessageHostCollector(
    private val messageDelegate: MutableState<String>,
    private val shownDelegate: MutableState<Boolean>,
) : FlowCollector<String> {
  /** Sets the visible message, shows it, and hides it after 2.8 seconds. */
  override suspend fun emit(value: String) {
    messageDelegate.value = value
    shownDelegate.value = true
    // emit suspends here, so a following message is not set until this one has been hidden.
    delay(2800)
    shownDelegate.value = false
  }
}
