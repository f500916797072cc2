package life.lazyfox.app.ui.session

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo

/** 附件托盘: 加入时立即开始上传. */
internal class Attachments(
    private val hostId: String,
    private val sessionId: String?,
    private val scope: CoroutineScope,
) {
    val list: SnapshotStateList<Attachment> = mutableStateListOf<Attachment>()
    /**
     * True while any item has neither a path nor an error, meaning its upload is still running.
     */
    val uploading: Boolean get() = list.any { it.path == null && it.error == null }
    val paths: List<String> get() = list.mapNotNull { it.path }

    fun add(uri: Uri) {
        val att = Attachment(Repo.describe(uri))
        list.add(att)
        // The upload starts as soon as the item is added; only RelayException becomes a shown
        // error.
        att.job = scope.launch {
            try {
                att.path = Repo.upload(hostId, att.picked, sessionId, onProgress = { att.progress = it })
            } catch (e: RelayException) {
                att.error = Repo.friendly(e.reason)
            }
        }
    }

    fun remove(att: Attachment) {
        // Cancel first, so a removed item's upload stops instead of finishing in the background.
        att.job?.cancel()
        list.remove(att)
    }

    fun clear() = list.clear()
}

/** 缩略图解码: 按长边降采样, 避免把大图整张解进内存. */
internal fun decodeThumbnail(context: Context, att: Attachment): Bitmap? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, att.picked.uri),
        ) { decoder, info, _ ->
            val target = 240 // 长边目标像素
            // Integer step, at least 1, so small images stay full size: a 4000x3000 image gives
            // scale 16 and decodes to 250x187.
            val scale = max(1, maxOf(info.size.width, info.size.height) / target)
            decoder.setTargetSize(info.size.width / scale, info.size.height / scale)
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, att.picked.uri)
    }
} catch (_: Throwable) {
    // Any decoding failure just yields no thumbnail.
    null
}
