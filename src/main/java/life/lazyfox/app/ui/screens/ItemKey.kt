package life.lazyfox.app.ui.screens

/**
 * Reads entries[index] at call time. An out-of-range index throws.
 */
private fun <T> itemKey(entries: List<T>, stable: (Int, T) -> Any): (Int) -> Any = { stable(it, entries[it]) }
