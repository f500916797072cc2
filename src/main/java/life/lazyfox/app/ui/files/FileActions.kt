package life.lazyfox.app.ui.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.IOException
import life.lazyfox.app.data.FileCache
import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfer
import life.lazyfox.app.data.Transfers
import life.lazyfox.app.data.extOf
import life.lazyfox.app.data.fileKind
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.formatDate
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** ACTION_CREATE_DOCUMENT with an initial name (first) and MIME type (second).
 *  Result: the new document's Uri, or null if the picker was cancelled. */
internal class CreateFile : ActivityResultContract<Pair<String, String>, Uri?>() {
    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
     */
    override fun createIntent(context: Context, input: Pair<String, String>) =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.second)
            .putExtra(Intent.EXTRA_TITLE, input.first)

    /**
     * A cancelled picker returns RESULT_CANCELED, which maps to null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == android.app.Activity.RESULT_OK) intent?.data else null
}

/**
 * Hands a host file to the phone: saved through the document picker, shared, or opened in another
 * app. Sharing and opening go through the local cache and the app's FileProvider (`cache/files/`),
 * so the other app sees the file under its own name.
 */
class FileActions internal constructor(
    private val ctx: Context,
    private val pickDestination: (HostFile) -> Unit,
) {
    /** Asks for a destination first; the download starts when the picker returns one. */
    fun save(f: HostFile) = pickDestination(f)

    fun share(f: HostFile) = handOff(f, "Share ${f.name}") { uri ->
        Intent(Intent.ACTION_SEND).setType(f.type).putExtra(Intent.EXTRA_STREAM, uri)
    }

    fun openWith(f: HostFile) = handOff(f, "Open ${f.name} with") { uri ->
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, f.type)
    }

    internal fun saveTo(f: HostFile, uri: Uri) {
        Transfers.run("Saving ${f.name}") { t ->
            val out = ctx.contentResolver.openOutputStream(uri) ?: throw IOException("That place cannot be written")
            out.use { FileCache.writeTo(f, it, progressOf(t)) }
            Repo.say("Saved ${f.name}")
        }
    }

    private fun handOff(f: HostFile, title: String, intent: (Uri) -> Intent) {
        Transfers.run("Getting ${f.name}") { t ->
            val file = FileCache.fetch(f, progressOf(t))
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
            val send = intent(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Started from a context that may not be an Activity, so the chooser gets its own task.
            ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // An unknown total (0) keeps the strip indeterminate.
    private fun progressOf(t: Transfer): (Long, Long) -> Unit = { d, n -> t.progress = if (n > 0) d.toFloat() / n else -1f }
}

@Composable
fun rememberFileActions(): FileActions {
    val ctx = LocalContext.current
    // The picker returns only a destination, so the file waits here meanwhile.
    val pending = remember { mutableStateOf<HostFile?>(null) }
    val holder = remember { arrayOfNulls<FileActions>(1) }
    val create = rememberLauncherForActivityResult(CreateFile()) { uri ->
        val f = pending.value
        pending.value = null
        if (uri != null && f != null) holder[0]?.saveTo(f, uri)
    }
    return remember(ctx, create) {
        FileActions(ctx) { f -> pending.value = f; create.launch(f.name to f.type) }.also { holder[0] = it }
    }
}

/** The file actions every viewer menu ends with. Each closes the sheet first. */
@Composable
fun CommonFileActions(file: HostFile, actions: FileActions, dismiss: () -> Unit, onDetails: () -> Unit) {
    SheetAction(Icons.AutoMirrored.Rounded.OpenInNew, "Open with another app", { dismiss(); actions.openWith(file) })
    SheetAction(Icons.Rounded.Download, "Save to phone", { dismiss(); actions.save(file) })
    SheetAction(Icons.Rounded.Share, "Share", { dismiss(); actions.share(file) })
    SheetAction(Icons.Rounded.Info, "Details", { dismiss(); onDetails() })
}

/** What is known about a file or folder. Rows the host sent nothing for are left out. */
@Composable
fun DetailsSheet(
    title: String,
    path: String,
    isDir: Boolean,
    size: Long,
    mtime: Long,
    mode: String,
    mime: String,
    link: String? = null,
    etag: String? = null,
    onDismiss: () -> Unit,
) {
    FoxSheet(onDismiss, title) {
        DetailRow("Kind", if (isDir) "Folder" else kindLabel(title, mime))
        if (!isDir) DetailRow("Size", formatSize(size) + if (size >= 1024) "  (${"%,d".format(size)} bytes)" else "")
        if (mtime > 0) DetailRow("Modified", formatDate(mtime))
        if (mode.isNotBlank()) DetailRow("Permissions", mode, mono = true)
        if (!isDir && mime.isNotBlank()) DetailRow("Type", mime, mono = true)
        if (!link.isNullOrBlank()) DetailRow("Links to", link, mono = true)
        if (!etag.isNullOrBlank()) DetailRow("Version", etag, mono = true)
        DetailRow("Location", path, mono = true)
    }
}

@Composable
private fun DetailRow(label: String, value: String, mono: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 9.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = fox.textSecondary, style = FoxType.label, modifier = Modifier.width(104.dp))
        Text(
            value, color = fox.text,
            style = if (mono) FoxType.mono.copy(fontSize = 13.sp) else FoxType.label,
            modifier = Modifier.weight(1f),
        )
    }
}

private val CODE_EXTS = setOf(
    "kt", "kts", "java", "js", "ts", "tsx", "jsx", "py", "rb", "go", "rs", "c", "h", "cpp", "hpp", "cs",
    "swift", "sh", "bash", "zsh", "json", "yaml", "yml", "toml", "xml", "css", "sql", "gradle", "lua", "php",
)
private val ARCHIVE_EXTS = setOf("zip", "tar", "gz", "tgz", "bz2", "xz", "7z", "rar", "zst", "jar", "apk")

/** The icon for a file row or viewer, by kind and extension. */
fun fileIcon(name: String, dir: Boolean = false): ImageVector {
    if (dir) return Icons.Rounded.Folder
    val ext = extOf(name)
    return when (fileKind(name)) {
        FileKind.Text -> if (ext in CODE_EXTS) Icons.Rounded.Code else Icons.Rounded.Description
        FileKind.Markdown -> Icons.AutoMirrored.Rounded.Article
        FileKind.Html -> Icons.Rounded.Language
        FileKind.Image, FileKind.Svg -> Icons.Rounded.Image
        FileKind.Pdf -> Icons.Rounded.PictureAsPdf
        FileKind.Audio -> Icons.Rounded.MusicNote
        FileKind.Video -> Icons.Rounded.Movie
        FileKind.Other -> if (ext in ARCHIVE_EXTS) Icons.Rounded.FolderZip else Icons.AutoMirrored.Rounded.InsertDriveFile
    }
}

/** A short human name for the kind of file, never blank ("PNG image", "ZIP archive", "File"). */
fun kindLabel(name: String, mime: String = ""): String {
    val ext = extOf(name).uppercase()
    return when (fileKind(name, mime)) {
        FileKind.Text -> if (ext.isEmpty() || ext == "TXT") "Text" else "$ext text"
        FileKind.Markdown -> "Markdown"
        FileKind.Html -> "Web page"
        FileKind.Svg -> "SVG drawing"
        FileKind.Pdf -> "PDF document"
        FileKind.Image -> if (ext.isEmpty()) "Image" else "$ext image"
        FileKind.Audio -> if (ext.isEmpty()) "Audio" else "$ext audio"
        FileKind.Video -> if (ext.isEmpty()) "Video" else "$ext video"
        FileKind.Other -> when {
            ext.lowercase() in ARCHIVE_EXTS -> "$ext archive"
            ext.isEmpty() -> "File"
            else -> "$ext file"
        }
    }
}
