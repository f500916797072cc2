package life.lazyfox.app.data

/**
 * A file on a host. Unlike [FsStat], this carries the originating [hostId].
 */
data class HostFile(
    val hostId: String,
    val path: String,
    val size: Long = 0,
    val mtime: Long = 0,
    val mime: String = "",
    val mode: String = "",
) {
    constructor(hostId: String, st: FsStat) : this(hostId, st.path, st.size, st.mtime, st.mime, st.mode)

    /**
     * Text after the last '/', so "/a/b.txt" gives "b.txt"; a path without '/' comes back whole.
     */
    val name: String get() = path.substringAfterLast('/')
    val dir: String get() = parentPath(path)
    val kind: FileKind get() = fileKind(name, mime)
    val type: String get() = mimeFor(name, mime)
}
