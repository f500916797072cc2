package life.lazyfox.app.ui.screens

// Files sort order, with a full and a short label.
internal enum class SortBy(val label: String) {
    NameAsc("Name, A to Z"), NameDesc("Name, Z to A"),
    SizeDesc("Size, largest first"), SizeAsc("Size, smallest first"),
    DateDesc("Modified, newest first"), DateAsc("Modified, oldest first");
    /**
     * Both directions of a field share one short label, naming only the field.
     */
    val short: String get() = when (this) {
        NameAsc, NameDesc -> "Name"
        SizeDesc, SizeAsc -> "Size"
        DateDesc, DateAsc -> "Date"
    }
}
