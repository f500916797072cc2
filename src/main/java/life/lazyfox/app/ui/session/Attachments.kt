/*
 * Manages a tray of attachments whose uploads start as soon as each item is added, and provides
 * the UI for picking and showing them. AttachSheet turns gallery, document and camera results into
 * calls to Attachments.add, which appends an Attachment and launches its upload in the given
 * scope. The upload writes progress, path or error straight into that Attachment, and
 * AttachmentChips reads those values to draw one chip per item. Removing a chip cancels its upload
 * job before dropping it from the list. For the camera, shoot stores the target Uri in shared
 * state before launching, so the result callback knows which file to add.
 */
package life.lazyfox.app.ui.session

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.isImageName
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.files.fileIcon
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** 附件托盘: 加入时立即开始上传. */
class Attachments(
    private val hostId: String,
    private val sessionId: String?,
    private val scope: CoroutineScope,
) {
    val list: SnapshotStateList<Attachment> = mutableStateListOf<Attachment>()
    /**
     * True while any item has neither a path nor an error; an empty tray gives false, and a failed
     * item stops counting as in progress.
     */
    val uploading: Boolean get() = list.any { it.path == null && it.error == null }
    /**
     * Only finished uploads contribute, in tray order; pending and failed items are skipped.
     */
    val paths: List<String> get() = list.mapNotNull { it.path }

    /**
     * The item is appended before its upload starts, so its chip shows at once with zero progress.
     */
    fun add(uri: Uri) {
        val att = Attachment(Repo.describe(uri))
        list.add(att)
        att.job = scope.launch {
            try {
                // Progress callbacks write into the item as they arrive; path is set only when the
                // upload returns normally.
                att.path = Repo.upload(hostId, att.picked, sessionId, onProgress = { att.progress = it })
            } catch (e: RelayException) {
                // Only RelayException is caught here; its reason is turned into readable text, and
                // setting error ends the item's pending state.
                att.error = Repo.friendly(e.reason)
            }
        }
    }

    /**
     * The job is cancelled first so the coroutine stops writing into an item that is no longer
     * shown; an item with no job is just removed.
     */
    fun remove(att: Attachment) {
        att.job?.cancel()
        list.remove(att)
    }

    fun clear() = list.clear()
}

/** 缩略图解码: 按长边降采样, 避免把大图整张解进内存. */
internal fun decodeThumbnail(context: Context, att: Attachment): Bitmap? = try {
    // On API 28 and up ImageDecoder can shrink while decoding; older versions load the full bitmap
    // through MediaStore.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, att.picked.uri),
        ) { decoder, info, _ ->
            val target = 240 // 长边目标像素
            // Integer division picks the step: a 4000x3000 image gives 4000/240 = 16, so it
            // decodes at 250x187; a 200 px image gives 0, clamped to 1, so it keeps its size.
            val scale = max(1, maxOf(info.size.width, info.size.height) / target)
            decoder.setTargetSize(info.size.width / scale, info.size.height / scale)
            // Requests a software-backed bitmap instead of a hardware one.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, att.picked.uri)
    }
} catch (_: Throwable) {
    // Any failure, including an unreadable source, yields null, and the chip falls back to the
    // file icon.
    null
}

@Composable
fun AttachSheet(attachments: Attachments, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // TakePicture reports only success or failure, so the target Uri is kept here between launch
    // and result.
    val captureUri = remember { mutableStateOf<Uri?>(null) }

    // Allows up to 8 items; every returned Uri starts an upload, and the sheet closes even when
    // nothing was picked.
    val photos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(8)
    ) { uris -> uris.forEach { attachments.add(it) }; onDismiss() }

    val files = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> uris.forEach { attachments.add(it) }; onDismiss() }

    // A cancelled or failed shot adds nothing but still closes the sheet.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) captureUri.value?.let { attachments.add(it) }
        onDismiss()
    }
    // Only reached when permission was missing; a grant takes the same path as the direct case,
    // and a denial shows a message instead.
    val askCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) shoot(ctx, camera, captureUri) else Repo.say("Camera permission is needed to take a photo")
    }

    FoxSheet(onDismiss, "Attach") {
        SheetAction(Icons.Rounded.PhotoLibrary, "Photos", {
            photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }, "Pick from your gallery")
        SheetAction(Icons.Rounded.CameraAlt, "Camera", {
            // Checking first skips the permission dialog when access is already granted.
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) shoot(ctx, camera, captureUri) else askCamera.launch(Manifest.permission.CAMERA)
        }, "Take a photo now")
        SheetAction(Icons.Rounded.AttachFile, "Files", {
            files.launch(arrayOf("*/*"))
        }, "Any file on this phone")
    }
}

private fun shoot(
    ctx: Context,
    camera: ActivityResultLauncher<Uri>,
    captureUri: MutableState<Uri?>,
) {
    // The capture folder under the cache dir is created if missing; the millisecond timestamp
    // gives each shot its own file name.
    val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
    val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
    // FileProvider needs a provider declared with this exact authority, or the call throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    // Set before launching so the camera callback reads the Uri of this shot.
    captureUri.value = uri
    camera.launch(uri)
}

/** Horizontally scrolling row of pending attachments. */
@Composable
fun AttachmentChips(attachments: Attachments, modifier: Modifier = Modifier) {
    // Nothing is laid out for an empty tray, so no empty row takes up space.
    if (attachments.list.isEmpty()) return
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip's close button cancels and removes its own item.
        attachments.list.forEach { a -> AttachmentChip(a) { attachments.remove(a) } }
    }
}

@Composable
private fun AttachmentChip(a: Attachment, onRemove: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on the attachment, so a different item gets a fresh thumbnail slot.
    val thumb = remember(a) { mutableStateOf<Bitmap?>(null) }
    // Only images get a thumbnail; it is decoded off the main thread.
    val isImage = isImageName(a.picked.name, a.picked.mime)
    // Decoding runs on the IO dispatcher and restarts only when the attachment changes; non-images
    // keep null and show an icon.
    LaunchedEffect(a) {
        if (isImage) thumb.value = withContext(Dispatchers.IO) { decodeThumbnail(ctx, a) }
    }
    Row(
        modifier = Modifier
            .height(52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(fox.surfaceHigh)
            .padding(start = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(fox.surfaceTop),
            contentAlignment = Alignment.Center,
        ) {
            val t = thumb.value
            if (t != null)
                Image(t.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else
                Icon(fileIcon(a.picked.name), null, Modifier.size(20.dp), tint = fox.textSecondary)
            // The error overlay takes precedence; the progress overlay appears only while there is
            // no path yet, and finished items get no overlay.
            if (a.error != null) Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(20.dp), tint = fox.red) }
            else if (a.path == null) Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                // The 0.04 floor keeps a small visible arc before the first progress report.
                CircularProgressIndicator(
                    progress = { a.progress.coerceAtLeast(0.04f) },
                    modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.4.dp,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.widthIn(max = 130.dp)) {
            Text(
                a.picked.name, color = fox.text, style = FoxType.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Shows the error text if present, else a percentage while pending (0.37 gives "37%"),
            // else the file size, with a negative size shown as 0.
            val status = a.error
                ?: if (a.path == null) "${(a.progress * 100).toInt()}%"
                else formatSize(a.picked.size.coerceAtLeast(0L))
            Text(
                status,
                color = if (a.error != null) fox.red else fox.textSecondary,
                style = FoxType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            Modifier.size(32.dp).clip(CircleShape).bounceClick(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Close, "Remove", Modifier.size(16.dp), tint = fox.textSecondary) }
    }
}
