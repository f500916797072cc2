package life.lazyfox.app.ui.files

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scrubs to the end: opens the tail directly (openEnd) and scrolls to the last line.
 */
internal suspend fun scrubToEnd(model: PagedText, listState: LazyListState) {
  model.openEnd()
  // An empty list gives -1, which is raised to 0. The list scrolls on the main thread, whatever
  // thread the read resumed on.
  withContext(Dispatchers.Main.immediate) { listState.scrollToItem((model.lines.size - 1).coerceAtLeast(0), 0) }
}

/** Scrubs to the start: reopens the window at offset 0 and scrolls to the first line. */
internal suspend fun scrubToStart(model: PagedText, listState: LazyListState) {
  model.open(0)
  withContext(Dispatchers.Main.immediate) { listState.scrollToItem(0, 0) }
}
