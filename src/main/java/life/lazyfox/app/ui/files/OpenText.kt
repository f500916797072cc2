package life.lazyfox.app.ui.files

// Opens the paged text from its start.
internal suspend fun openText(model: PagedText) {
    // Zero is the start position; this suspends until open returns.
    model.open(0)
}
