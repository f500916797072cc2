package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

// Tappable shortcut tile: an icon disc over a one-line caption, dimmed when disabled.
@Composable
private fun Shortcut(icon: ImageVector, label: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    val h = rememberHaptics()
    // The clip precedes bounceClick, so anything it draws stays inside the 18dp rounded corners.
    // The haptic tap fires before the caller's onClick.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .bounceClick(enabled, 0.92f, onClick = { h.tap(); onClick() })
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon and caption share one enabled check, so a disabled tile dims both together.
        IconDisc(icon, size = 52.dp, iconTint = if (enabled) fox.text else fox.textTertiary)
        Spacer(Modifier.height(6.dp))
        // With maxLines = 1, a long label never wraps onto a second line.
        Text(label, color = if (enabled) fox.text else fox.textTertiary, maxLines = 1, style = FoxType.caption)
    }
}

// Runs onDismiss before the given action.
private fun entrySheetThen(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = { onDismiss(); action() }
