package life.lazyfox.app.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.StreamCache
import kotlin.math.min

/**
 * Lets the player read a host file through [StreamCache]: blocks are fetched on the player's
 * loader thread and kept on the phone, so replays and seeks are served locally.
 */
class HostDataSource : BaseDataSource(/* isNetwork = */ true) {
    private var uri: Uri? = null
    private var cache: StreamCache? = null
    private var pos = 0L
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        val u = dataSpec.uri
        val c = StreamCache.of(
            u.getQueryParameter("host").orEmpty(),
            u.getQueryParameter("path").orEmpty(),
            u.getQueryParameter("v").orEmpty(),
        )
        transferInitializing(dataSpec)
        // The size is learnt from the first block's reply.
        if (c.size < 0) c.block(0)
        if (dataSpec.position > c.size) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        uri = u
        cache = c
        pos = dataSpec.position
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else c.size - pos
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val c = cache ?: return C.RESULT_END_OF_INPUT
        val b = c.block(pos / StreamCache.BLOCK)
        val o = (pos % StreamCache.BLOCK).toInt()
        // A short last block ends the file even if the size said otherwise.
        if (o >= b.size) return C.RESULT_END_OF_INPUT
        val n = min(min(length, b.size - o).toLong(), remaining).toInt()
        System.arraycopy(b, o, buffer, offset, n)
        pos += n
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        if (cache != null) {
            cache = null
            transferEnded()
        }
        uri = null
    }

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = HostDataSource()
    }

    companion object {
        /** The player's address of [f]; `v` is the same cache version the viewer polls. */
        fun uriOf(f: HostFile): Uri = Uri.Builder()
            .scheme("lazyfox-media")
            .authority("file")
            .appendQueryParameter("host", f.hostId)
            .appendQueryParameter("path", f.path)
            .appendQueryParameter("v", "${f.size}-${f.mtime}")
            .build()
    }
}
