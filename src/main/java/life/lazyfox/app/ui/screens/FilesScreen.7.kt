package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CopyAll
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.fileKind
import life.lazyfox.app.data.isTextName
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.components.timeAgo
import life.lazyfox.app.ui.files.FileActions
import life.lazyfox.app.ui.files.fileIcon
import life.lazyfox.app.ui.files.kindLabel
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

// ─── Entry actions sheet ─────────────────────────────────────────────

@Composable
private fun EntrySheet(
    e: FsEntry, host: Host, actions: FileActions, file: HostFile, onDismiss: () -> Unit,
    onOpen: () -> Unit, onEdit: () -> Unit, onSession: () -> Unit, onRename: () -> Unit,
    onDuplicate: () -> Unit, onCopy: () -> Unit, onMove: () -> Unit,
    onDetails: () -> Unit, onDelete: () -> Unit,
) {
    FoxSheet(onDismiss = onDismiss) {
        // Header: icon disc, name and one metadata line.
        Row(
            Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Folders use the accent colours so they stand out from files at a glance.
            IconDisc(
                fileIcon(e.name, e.dir), size = 48.dp,
                containerColor = if (e.dir) fox.accent.copy(alpha = 0.16f) else fox.surfaceHigh,
                iconColor = if (e.dir) fox.accent else fox.textSecondary,
            )
            Spacer(Modifier.width(14.dp))
            // The weight lets a long name take only the width left after the disc and spacer, so
            // it ellipsizes instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(e.name, style = FoxType.headline, color = fox.text,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining so no stray " · " appears. A folder with
                // mtime 0 shows only "Folder", and a file with an unknown kind label shows only
                // the size and age.
                val meta = listOf(
                    if (e.dir) "Folder" else formatSize(e.size),
                    if (!e.dir) kindLabel(e.name) else "",
                    if (e.mtime > 0) timeAgo(e.mtime, short = true) else "",
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, style = FoxType.label, color = fox.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Scrolls on short screens so the lower actions stay reachable.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // Only files get the shortcut row and Edit. Folders get Start a session instead.
            if (!e.dir) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // Save, Share and Open with act on the host file, so they are disabled while
                    // the host is offline. Each one also dismisses the sheet.
                    Shortcut(Icons.Rounded.Download, "Save", Modifier.weight(1f),
                        enabled = host.online, onClick = then(onDismiss) { actions.save(file) })
                    Shortcut(Icons.Rounded.Share, "Share", Modifier.weight(1f),
                        enabled = host.online, onClick = then(onDismiss) { actions.share(file) })
                    Shortcut(Icons.AutoMirrored.Rounded.OpenInNew, "Open with", Modifier.weight(1f),
                        enabled = host.online, onClick = then(onDismiss) { actions.openWith(file) })
                    // Details is enabled even when the host is offline.
                    Shortcut(Icons.Rounded.Info, "Details", Modifier.weight(1f),
                        enabled = true, onClick = then(onDismiss, onDetails))
                }
                Spacer(Modifier.height(6.dp))
                // Open stays enabled offline, unlike the actions below that change the host.
                SheetAction(Icons.Rounded.FolderOpen, "Open", then(onDismiss, onOpen))
                // Text, HTML and SVG files can be edited, and empty files
                // too (to fill them in); files over 1 MB stay view-only.
                if (isTextName(e.name) || fileKind(e.name) == FileKind.Html ||
                    fileKind(e.name) == FileKind.Svg || e.size == 0L
                ) {
                    // 1_048_576 bytes is 1024 × 1024, so a file of exactly 1 MB is still editable
                    // and 1_048_577 bytes is not. Empty files (size 0) always pass this check.
                    val openableEdit = e.size <= 1_048_576L
                    SheetAction(Icons.Rounded.EditNote, "Edit", then(onDismiss, onEdit),
                        subtitle = if (openableEdit) null else "Files over 1 MB are view-only",
                        enabled = openableEdit && host.online)
                }
            } else {
                SheetAction(Icons.Rounded.FolderOpen, "Open", then(onDismiss, onOpen))
                SheetAction(Icons.Rounded.PlayArrow, "Start a session here",
                    then(onDismiss, onSession), enabled = host.online)
            }
            SheetAction(Icons.Rounded.Edit, "Rename", then(onDismiss, onRename),
                enabled = host.online)
            // Duplicate works for files and folders.
            SheetAction(Icons.Rounded.CopyAll, "Duplicate", then(onDismiss, onDuplicate),
                subtitle = "Make a copy in this folder", enabled = host.online)
            // Copy to and Move to have no online check. Per their subtitles, the paste happens
            // later from the destination folder.
            SheetAction(Icons.Rounded.ContentCopy, "Copy to…",
                then(onDismiss, onCopy), subtitle = "Then open the destination and paste")
            SheetAction(Icons.AutoMirrored.Rounded.DriveFileMove, "Move to…",
                then(onDismiss, onMove), subtitle = "Then open the destination and paste")
            // Files reach Details through the shortcut row above.
            if (e.dir) SheetAction(Icons.Rounded.Info, "Details",
                then(onDismiss, onDetails))
            // For a folder the subtitle warns that its contents go too.
            SheetAction(Icons.Rounded.DeleteOutline, "Delete", then(onDismiss, onDelete),
                subtitle = if (e.dir) "With everything inside it" else null,
                tint = fox.red, enabled = host.online)
        }
    }
}
