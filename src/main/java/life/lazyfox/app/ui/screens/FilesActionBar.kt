package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.parentPath
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Pending copy or move bar for the folder at path; names is handed unchanged to paste.
 */
@Composable
fun ColumnScope.FilesActionBar(c: Clipboard, path: String, names: Set<String>, host: Host) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconDisc(
            if (c.move) Icons.AutoMirrored.Rounded.DriveFileMove
            else Icons.Rounded.ContentCopy,
            size = 36.dp,
            tint = fox.accent,
            background = fox.accent.copy(alpha = 0.18f),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // One item shows only its last path segment ("/a/b/x.txt" gives "x.txt"); any other
            // count, even zero, shows "N items".
            Text(
                "${if (c.move) "Move " else "Copy "}${
                    if (c.paths.size == 1) c.paths[0].substringAfterLast('/')
                    else "${c.paths.size} items"
                }",
                style = FoxType.section, color = fox.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                "Open the folder it should go to",
                color = fox.textSecondary, style = FoxType.caption, maxLines = 1,
            )
        }
        // Cancelling drops the whole clipboard, not just this bar's view of it.
        CircleIcon(
            icon = Icons.Rounded.Close,
            onClick = { clipboard = null },
            contentDescription = "Cancel",
            size = 36.dp,
            background = fox.surfaceTop,
        )
    }
    Spacer(Modifier.height(10.dp))
    // Moving items into the folder they already sit in would do nothing
    val disabled = c.move && c.paths.all { parentPath(it) == path }
    // Pasting needs the host online and something to move; offline keeps the label but greys the
    // button out.
    SmallPill(
        when {
            // Checked before the move case so the no-op label wins over "Move here".
            disabled -> "Already in this folder"
            c.move -> "Move here"
            else -> "Paste here"
        },
        { paste(path, names, c) },
        Modifier.fillMaxWidth(),
        filled = true,
        icon = Icons.Rounded.ContentPaste,
        enabled = host.online && !disabled,
    )
}
