package life.lazyfox.app.ui.files

// One displayed text line with its file offset and line number.
class TextLine(val offset: Long, val text: String, val number: Int, val cont: Boolean)
