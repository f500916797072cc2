package life.lazyfox.app.ui.screens

// Files clipboard: paths cut (move) or copied on a host, to paste into another folder.
internal data class Clipboard(val hostId: String, val paths: List<String>, val move: Boolean)
