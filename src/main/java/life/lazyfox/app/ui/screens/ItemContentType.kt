package life.lazyfox.app.ui.screens

// Every item shares one content type.
private fun <T> itemContentType(entries: List<T>): (Int) -> Any? = { entries[it]; null }
