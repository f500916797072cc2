package life.lazyfox.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Large screen title with its actions at the end. It adds no status-bar padding: the screen
 * that places it decides the insets.
 */
@Composable
fun BigTitle(title: String, trailing: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = fox.text, style = FoxType.display, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Title of a card section; the [action] link shows only when both it and [onAction] are set. */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = fox.text, style = FoxType.section, modifier = Modifier.weight(1f))
        if (action != null && onAction != null) {
            Text(
                action, color = fox.accent, style = FoxType.labelBold,
                modifier = Modifier.clip(CircleShape).bounceClick(onClick = onAction).padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

/** Rounded surface card. Rows inside pad themselves, so the card adds no inner padding. */
@Composable
fun FoxCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(fox.surface), content = content)
}

/** Thin divider between rows of a card, inset like the rows' text. */
@Composable
fun Hairline() {
    Box(Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(0.5.dp).background(fox.divider))
}

/**
 * The standard row: leading slot, title over an optional subtitle, trailing slot. It is
 * clickable only when [onClick] or [onLongClick] is given. [leadingDesktopOrigin] sits under the
 * leading slot (e.g. a caption for sessions started on the desktop).
 */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    titleModifier: Modifier = Modifier,
    leadingDesktopOrigin: (@Composable () -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val clickable = onClick != null || onLongClick != null
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(if (clickable) Modifier.combinedClickable(onLongClick = onLongClick, onClick = { onClick?.invoke() }) else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                leading()
                leadingDesktopOrigin?.invoke()
            }
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, titleModifier, color = fox.text, style = FoxType.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, color = fox.textSecondary, style = FoxType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

/** Placeholder shaped like a [ListRow] with an avatar, shown until the real rows load. */
@Composable
fun SkeletonRow() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(fox.surfaceHigh))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Box(Modifier.fillMaxWidth(0.55f).height(14.dp).clip(RoundedCornerShape(7.dp)).background(fox.surfaceHigh))
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(0.35f).height(12.dp).clip(RoundedCornerShape(6.dp)).background(fox.surfaceHigh))
        }
    }
}

/**
 * Centred icon, title and body for an empty or failed list. The button shows only when both
 * [actionLabel] and [onAction] are set.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconDisc(icon, size = 56.dp)
        Spacer(Modifier.height(14.dp))
        Text(title, color = fox.text, style = FoxType.section, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, color = fox.textSecondary, style = FoxType.label, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            SmallPill(actionLabel, onAction, filled = true)
        }
    }
}

/**
 * Text field on a rounded fill. The placeholder shows while [value] is empty; [singleLine] off
 * lets it grow for longer text.
 */
@Composable
fun FoxField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    leading: ImageVector? = null,
    keyboardImeAction: ImeAction = ImeAction.Default,
    containerColor: Color = fox.surfaceHigh,
    trailing: (@Composable () -> Unit)? = null,
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = singleLine,
        textStyle = FoxType.body.copy(color = fox.text),
        cursorBrush = SolidColor(fox.accent),
        keyboardOptions = KeyboardOptions(imeAction = keyboardImeAction),
        decorationBox = { inner ->
            Row(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(containerColor)
                    .heightIn(min = 48.dp)
                    .padding(start = 14.dp, end = if (trailing != null) 6.dp else 14.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (leading != null) {
                    Icon(leading, null, Modifier.size(20.dp), tint = fox.textSecondary)
                    Spacer(Modifier.width(10.dp))
                }
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, color = fox.textTertiary, style = FoxType.body, maxLines = 1)
                    inner()
                }
                trailing?.invoke()
            }
        },
    )
}

/** Coloured status dot; [pulsing] fades it in and out while something is under way. */
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp, pulsing: Boolean = false) {
    // Read inside the layer, so the pulse redraws the dot without recomposing it.
    val a = if (pulsing) {
        rememberInfiniteTransition(label = "dot")
            .animateFloat(1f, 0.35f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "dot")
    } else {
        null
    }
    Box(Modifier.size(size).graphicsLayer { alpha = a?.value ?: 1f }.clip(CircleShape).background(color))
}

/** Small chip with an optional icon. */
@Composable
fun Tag(text: String, bg: Color, fg: Color, icon: ImageVector? = null) {
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(12.dp), tint = fg)
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = fg, style = FoxType.caption, maxLines = 1)
    }
}
