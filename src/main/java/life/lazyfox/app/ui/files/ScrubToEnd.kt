package life.lazyfox.app.ui.files

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SCRUB to the end: open the tail directly (openEnd) and scroll to the last line.
 */
internal suspend fun scrubToEnd(model: PagedText, listState: LazyListState) {
  model.openEnd()
  // An empty list gives -1, which is raised to 0. The list scrolls on the main thread, whatever
  // thread the read resumed on.
  withContext(Dispatchers.Main.immediate) { listState.scrollToItem((model.lines.size - 1).coerceAtLeast(0), 0) }
}

/** SCRUB to the start: reopen the window at offset 0 and scroll to the first line. */
internal suspend fun scrubToStart(model: PagedText, listState: LazyListState) {
  model.open(0)
  withContext(Dispatchers.Main.immediate) { listState.scrollToItem(0, 0) }
}
