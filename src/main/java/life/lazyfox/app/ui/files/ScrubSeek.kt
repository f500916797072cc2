package life.lazyfox.app.ui.files

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One seek to [fraction] of the file size via open(); afterwards draggingState goes false. */
internal suspend fun scrubSeek(
  model: PagedText,
  fraction: Float,
  listState: LazyListState,
  draggingState: MutableState<Boolean>,
) {
  // Example: fraction 0.25 of a 4000-byte file gives offset 1000; the product is truncated toward
  // zero.
  val off = (fraction * model.size).toLong()
  model.open(off)
  // Remember the first loaded line, load one page before it, then scroll so that this line is on
  // top again (binary search over the offset-sorted lines; not found falls back to index 0).
  val keep = model.lines.firstOrNull()?.offset
  // At the start there is nothing before the first line, so it stays at index 0.
  if (!model.atStart) model.earlier()
  val idx = keep?.let { model.lines.binarySearchBy(it) { l -> l.offset }.coerceAtLeast(0) } ?: 0
  // On the main thread, whatever thread the read resumed on.
  withContext(Dispatchers.Main.immediate) { listState.scrollToItem(idx, 0) }
  // Cleared only after the scroll, so the list is in place when dragging ends.
  draggingState.value = false
}
