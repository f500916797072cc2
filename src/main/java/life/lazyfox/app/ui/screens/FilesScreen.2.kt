package life.lazyfox.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.comparisons.then
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.FsListing

// ── State ──────────────────────────────────────────────────────────────────────────────────────

// Per session (not rememberSaveable).
private val filePaths = mutableStateMapOf<String, String>()
// Cached listings, kept for the session.
private val listings = mutableStateMapOf<String, FsListing>()

// Refresh counter for the file lists.
private var filesEpoch by mutableIntStateOf(0)

// One clipboard for the whole app, held for the session only.
private var clipboard by mutableStateOf<Clipboard?>(null)

/**
 * Case-insensitive, so "B" and "b" compare equal and keep their input order under the stable sort.
 */
private val byName = Comparator<FsEntry> { a, b -> a.name.compareTo(b.name, ignoreCase = true) }

// Directories always come first, then files.
private fun sorted(entries: List<FsEntry>, by: SortBy): List<FsEntry> {
    val within = when (by) {
        SortBy.NameAsc -> byName
        SortBy.NameDesc -> byName.reversed()
        // Ties are broken by name.
        SortBy.SizeDesc -> compareByDescending<FsEntry> { it.size }.then(byName)
        SortBy.SizeAsc -> compareBy<FsEntry> { it.size }.then(byName)
        SortBy.DateDesc -> compareByDescending<FsEntry> { it.mtime }.then(byName)
        SortBy.DateAsc -> compareBy<FsEntry> { it.mtime }.then(byName)
    }
    // The size sorts apply only to files; directories are then ordered by name.
    val directories = if (by == SortBy.SizeDesc || by == SortBy.SizeAsc) byName else within
    return entries.filter { it.dir }.sortedWith(directories) +
        entries.filterNot { it.dir }.sortedWith(within)
}

// A name free to hand to a copy: "a.txt" -> "a copy.txt" -> "a copy 2.txt" -> ...
// Splits on the last dot, so "a.tar.gz" becomes "a.tar copy.gz"; a leading dot is not an extension.
private fun copyName(name: String, taken: Set<String>): String {
    // With no dot, or only a leading one, the whole name is the stem and ext is empty, so ".env"
    // gives ".env copy".
    val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
    val stem = name.substring(0, dot)
    val ext = name.substring(dot)
    var n = 1
    while (true) {
        // The first try has no number, so the second free name is "copy 2". The loop ends because
        // taken is finite.
        val candidate = if (n == 1) "$stem copy$ext" else "$stem copy $n$ext"
        if (candidate !in taken) return candidate
        n++
    }
}

// Returns why a name can't be used, or null if it can.
private fun badName(n: String): String? = when {
    // This also rejects names made only of spaces.
    n.isBlank() -> "Give it a name"
    '/' in n -> "A name cannot contain /"
    n == "." || n == ".." -> "That name is reserved"
    else -> null
}

/**
 * The default adds "s", so plural(0, "file") gives "0 files". Pass many for irregular words.
 */
private fun plural(n: Int, one: String, many: String = "${one}s") =
    if (n == 1) "1 $one" else "$n $many"
