package life.lazyfox.app.data

/**
 * One piece of a file read with `fs.read`: [size] is the whole file's size, [eof] says this piece
 * reaches its end.
 */
class FsChunk(val bytes: ByteArray, val size: Long, val eof: Boolean)
