package life.lazyfox.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * The app's bottom sheet, opened fully. The caller owns the open flag: [onDismiss] runs on a
 * swipe, a tap outside or back, and the caller then stops composing the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoxSheet(onDismiss: () -> Unit, title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = fox.surface,
        contentColor = fox.text,
    ) {
        if (title != null) {
            Text(title, color = fox.text, style = FoxType.headline, modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 12.dp))
        }
        content()
        Spacer(Modifier.height(16.dp))
    }
}

/** A row in a sheet. It does not close the sheet: callers dismiss it themselves first. */
@Composable
fun SheetAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
    tint: Color = fox.text,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = tint)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = tint, style = FoxType.bodyMedium)
            if (subtitle != null) Text(subtitle, color = fox.textSecondary, style = FoxType.caption)
        }
    }
}

/**
 * Asks for one line of text. The text goes to [onConfirm] as typed (the caller checks it), and
 * the sheet then closes through [onDismiss], since callers do not clear their flag themselves.
 */
@Composable
fun PromptSheet(
    title: String,
    initial: String,
    placeholder: String,
    action: String,
    hint: String? = null,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    FoxSheet(onDismiss, title) {
        FoxField(text, { text = it }, placeholder, Modifier.padding(horizontal = 20.dp), keyboardImeAction = ImeAction.Done)
        if (hint != null) {
            Text(hint, color = fox.textSecondary, style = FoxType.caption, modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp))
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(action, { onConfirm(text); onDismiss() }, Modifier.fillMaxWidth().padding(horizontal = 20.dp))
    }
}

/**
 * Asks before an action. Confirming runs [onConfirm] and then closes through [onDismiss];
 * [destructive] turns the confirm button red.
 */
@Composable
fun ConfirmSheet(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    FoxSheet(onDismiss, title) {
        Text(body, color = fox.textSecondary, style = FoxType.body, modifier = Modifier.padding(horizontal = 24.dp))
        Spacer(Modifier.height(24.dp))
        PrimaryButton(
            confirmLabel, { onConfirm(); onDismiss() },
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            containerColor = if (destructive) fox.red else fox.primary,
            contentColor = if (destructive) Color.White else fox.onPrimary,
        )
        Spacer(Modifier.height(10.dp))
        TonalButton("Cancel", onDismiss, Modifier.fillMaxWidth().padding(horizontal = 20.dp))
    }
}
