package life.lazyfox.app.data

/** Lower-case extension without the dot; "" when there is none, and for dot files like ".bashrc". */
fun extOf(name: String): String {
    val base = name.substringAfterLast('/')
    val dot = base.lastIndexOf('.')
    return if (dot <= 0) "" else base.substring(dot + 1).lowercase()
}

// Extension → mime type for what the viewers and the upload path care about.
private val MIME = mapOf(
    "md" to "text/markdown", "markdown" to "text/markdown", "html" to "text/html", "htm" to "text/html",
    "svg" to "image/svg+xml", "pdf" to "application/pdf", "json" to "application/json",
    "xml" to "text/xml", "css" to "text/css", "csv" to "text/csv", "js" to "text/javascript",
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
    "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
    "avif" to "image/avif", "ico" to "image/x-icon",
    "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/wav",
    "ogg" to "audio/ogg", "oga" to "audio/ogg", "opus" to "audio/opus", "flac" to "audio/flac",
    "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
    "mov" to "video/quicktime", "avi" to "video/x-msvideo", "3gp" to "video/3gpp",
    "zip" to "application/zip", "gz" to "application/gzip", "tar" to "application/x-tar",
)

private val TEXT_EXT = setOf(
    "txt", "text", "log", "md", "markdown", "json", "jsonl", "yaml", "yml", "toml", "ini", "cfg",
    "conf", "xml", "csv", "tsv", "env", "properties", "lock", "diff", "patch",
    "kt", "kts", "java", "gradle", "py", "js", "mjs", "ts", "jsx", "tsx", "c", "h", "cc", "cpp",
    "hpp", "cs", "go", "rs", "rb", "php", "swift", "dart", "scala", "lua", "pl", "r", "sql",
    "sh", "bash", "zsh", "fish", "ps1", "bat", "css", "scss", "less", "vue", "proto",
)

// Files with no extension that are text all the same.
private val TEXT_NAMES = setOf(
    "Makefile", "Dockerfile", "LICENSE", "README", "Gemfile", "Procfile",
    ".bashrc", ".zshrc", ".profile", ".gitignore", ".gitconfig", ".env", ".editorconfig",
)

fun isTextName(name: String): Boolean =
    extOf(name) in TEXT_EXT || name.substringAfterLast('/') in TEXT_NAMES

/** The given mime wins unless it is blank or the generic binary type; else it is guessed from the name. */
fun mimeFor(name: String, mime: String = ""): String {
    if (mime.isNotBlank() && mime != "application/octet-stream") return mime
    val ext = extOf(name)
    return MIME[ext] ?: if (isTextName(name)) "text/plain" else "application/octet-stream"
}

/** Kind by name first; an unknown name falls back to the mime type. */
fun fileKind(name: String, mime: String = ""): FileKind {
    val m = mimeFor(name, "").takeIf { it != "application/octet-stream" } ?: mime.lowercase()
    return when {
        m == "text/markdown" -> FileKind.Markdown
        m == "text/html" -> FileKind.Html
        m == "image/svg+xml" -> FileKind.Svg
        m == "application/pdf" -> FileKind.Pdf
        m.startsWith("image/") -> FileKind.Image
        m.startsWith("audio/") -> FileKind.Audio
        m.startsWith("video/") -> FileKind.Video
        m.startsWith("text/") || m == "application/json" -> FileKind.Text
        else -> FileKind.Other
    }
}

fun isImageName(name: String, mime: String? = null): Boolean = fileKind(name, mime ?: "") == FileKind.Image

/** Never doubles the "/" after a root such as "/". */
fun joinPath(dir: String, name: String): String = if (dir.endsWith('/')) dir + name else "$dir/$name"

/** "/a/b" → "/a", "/a" and "/" → "/"; a trailing "/" is ignored. */
fun parentPath(path: String): String {
    val p = path.trimEnd('/')
    val i = p.lastIndexOf('/')
    return if (i <= 0) "/" else p.substring(0, i)
}

/** Home-relative ("~/x") and cut from the left to [max] characters, keeping the end that names it. */
fun shortPath(path: String, home: String?, max: Int = 40): String {
    val h = home?.trimEnd('/')
    val p = when {
        h.isNullOrEmpty() -> path
        path == h -> "~"
        path.startsWith("$h/") -> "~" + path.substring(h.length)
        else -> path
    }
    return if (p.length <= max) p else "…" + p.takeLast(max - 1)
}
