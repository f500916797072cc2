package life.lazyfox.app.ui.files

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Pages the model while the list scrolls: loads more near the end, earlier lines near the start. */
internal class RenderedCollector<T>(
  private val model: PagedText,
  private val listState: LazyListState,
  private val renderedState: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Int>> {
  // triple of (total item count, last visible index, first visible index): the last visible index
  // drives loading at the end, the first visible index loading at the start.
  override suspend fun emit(value: Triple<Int, Int, Int>) {
    val (total, lastVisible, firstVisible) = value
    // No paging for the rendered view, an empty list or while a load is running.
    if (renderedState.value || total == 0 || model.loading) return
    // Pull a chunk when fewer than 60 entries lie after the last visible one, or fewer than 30
    // before the first visible one.
    when {
      // The end check comes first, so at most one load runs per emission. Example: total 200 loads
      // once lastVisible reaches 140.
      !model.atEnd && lastVisible >= total - 60 -> model.more()
      !model.atStart && firstVisible <= 30 -> {
        // The line the user looks at keeps its position after earlier() changed the lines.
        val anchor = model.lines.getOrNull(listState.firstVisibleItemIndex)?.offset
        // Captured before earlier(), which shifts every index in the list.
        val offPx = listState.firstVisibleItemScrollOffset
        model.earlier()
        // A negative result means the anchor line is gone, so the list is left where it is.
        val newIdx = if (anchor == null) -1 else model.lines.binarySearchBy(anchor) { it.offset }
        // The scroll is skipped when the index did not change, keeping the pixel offset as is.
        if (newIdx >= 0 && listState.firstVisibleItemIndex != newIdx) {
          listState.scrollToItem(newIdx, offPx)
        }
      }
    }
  }
}
