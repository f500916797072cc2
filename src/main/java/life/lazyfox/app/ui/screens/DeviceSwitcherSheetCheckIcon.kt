package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.theme.fox

/** A check mark rendered only while [host]'s id is [selectedId]. */
@Composable
internal fun RowScope.CheckIcon(host: Host, selectedId: String) {
    // Other hosts compose nothing here, so the row reserves no space for the mark.
    if (host.id == selectedId) {
        // A null contentDescription marks the icon as decorative for accessibility.
        Icon(
            Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = fox.accent,
        )
    }
}
