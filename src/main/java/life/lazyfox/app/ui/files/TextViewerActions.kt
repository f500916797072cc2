/*
 * Draws the text viewer's toolbar actions in a row, in this order: the caller's extra actions, a
 * source/rendered toggle for markdown or JSON, then an edit button. The toggle flips the
 * caller-owned rendered state, so the caller decides what view to show.
 */
package life.lazyfox.app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DataObject
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

@Composable
internal fun RowScope.TextViewerActions(
    markdown: Boolean, json: Boolean, rendered: MutableState<Boolean>,
    smallFile: Boolean, extra: @Composable RowScope.() -> Unit, onMode: (String) -> Unit,
) {
    extra()
    // While rendered, the icon offers Code (back to source); otherwise Article or DataObject, and
    // markdown wins if both flags are set.
    if (markdown || json) CircleIcon(
        icon = if (rendered.value) Icons.Rounded.Code
        else if (markdown) Icons.AutoMirrored.Rounded.Article else Icons.Rounded.DataObject,
        onClick = { rendered.value = !rendered.value },
        background = if (rendered.value) fox.accent.copy(alpha = 0.18f) else fox.surface,
        tint = if (rendered.value) fox.accent else fox.text,
        contentDescription = when {
            rendered.value -> "Show source"
            markdown -> "Show rendered"
            else -> "Format JSON"
        },
    )
    // The gap is added only with the toggle, so the edit button sits flush after the extras.
    if (markdown || json) Spacer(Modifier.width(8.dp))
    // When smallFile is false, the edit button stays tappable but is dimmed and only shows a
    // message instead of calling onMode.
    CircleIcon(
        icon = Icons.Rounded.Edit,
        onClick = { if (smallFile) onMode("edit") else Repo.say("Files over 1 MB are view-only") },
        background = fox.surface,
        tint = if (smallFile) fox.text else fox.textTertiary,
        contentDescription = "Edit",
    )
}
