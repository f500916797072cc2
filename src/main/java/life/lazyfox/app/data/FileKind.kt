/*
 * Nine file categories, declared in order from Text through Other.
 */
package life.lazyfox.app.data

enum class FileKind { Text, Markdown, Html, Image, Svg, Pdf, Audio, Video, Other }
