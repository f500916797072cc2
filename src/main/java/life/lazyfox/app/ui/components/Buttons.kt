package life.lazyfox.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** Round icon button; [background] fills the circle and [tint] colours the glyph. */
@Composable
fun CircleIcon(
    icon: ImageVector,
    onClick: () -> Unit,
    size: Dp = 40.dp,
    background: Color = fox.surfaceHigh,
    tint: Color = fox.text,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .bounceClick(enabled, 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button keeps its place and shape; only the glyph fades.
        Icon(icon, contentDescription, Modifier.size(size * 0.5f), tint = if (enabled) tint else tint.copy(alpha = 0.35f))
    }
}

/** An icon in a filled circle, not clickable. */
@Composable
fun IconDisc(
    icon: ImageVector,
    size: Dp = 44.dp,
    tint: Color = fox.textSecondary,
    background: Color = fox.surfaceHigh,
) {
    Box(Modifier.size(size).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.5f), tint = tint)
    }
}

// Shared body of the two large buttons: optional icon, then the label on one line.
@Composable
private fun ButtonBody(text: String, icon: ImageVector?, color: Color) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Spacer(Modifier.width(8.dp))
    }
    Text(text, color = color, style = FoxType.button, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The main call to action. While [loading] it shows a spinner in place of the icon and ignores
 * taps, so one action cannot be sent twice; a disabled button is dimmed.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    containerColor: Color = fox.primary,
    contentColor: Color = fox.onPrimary,
) {
    Row(
        modifier
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(18.dp))
            .background(containerColor)
            .bounceClick(enabled && !loading, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = contentColor, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            ButtonBody(text, null, contentColor)
        } else {
            ButtonBody(text, icon, contentColor)
        }
    }
}

/** The quieter second button, next to or under a [PrimaryButton]. */
@Composable
fun TonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    containerColor: Color = fox.surfaceHigh,
) {
    Row(
        modifier
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(containerColor)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { ButtonBody(text, icon, fox.text) }
}

/**
 * Small pill button. [filled] uses the primary colours; otherwise [accent], when given, colours
 * the label and icon (e.g. red for a destructive choice).
 */
@Composable
fun SmallPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    accent: Color? = null,
) {
    val fg = if (filled) fox.onPrimary else accent ?: fox.text
    Row(
        modifier
            .height(38.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (filled) fox.primary else fox.surfaceHigh)
            .bounceClick(enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = fg)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = fg, style = FoxType.labelBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A filter choice in a row of pills. Unselected it has no fill of its own, so a caller's
 * background shows through; a [count] of zero or null is left out.
 */
@Composable
fun FilterPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    count: Int? = null,
) {
    val fg = if (selected) fox.onPrimary else fox.textSecondary
    Row(
        modifier
            .height(34.dp)
            .clip(CircleShape)
            .background(if (selected) fox.primary else Color.Transparent)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = fg, style = FoxType.labelBold, maxLines = 1)
        if (count != null && count > 0) {
            Spacer(Modifier.width(6.dp))
            Text("$count", color = fg.copy(alpha = 0.6f), style = FoxType.caption)
        }
    }
}

/** Home's hero shortcut: a translucent disc over a one-line caption, dimmed when disabled. */
@Composable
fun QuickAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val h = rememberHaptics()
    Column(
        modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(18.dp))
            .bounceClick(enabled, 0.92f, onClick = { h.tap(); onClick() })
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same theme-dependent fill as the hero's pills, so the glow shows through.
        IconDisc(icon, size = 56.dp, tint = fox.text, background = Color(if (fox.isDark) 0x29FFFFFF else 0x14000000))
        Spacer(Modifier.height(8.dp))
        Text(label, color = fox.text, style = FoxType.caption, maxLines = 1)
    }
}
