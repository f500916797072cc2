package life.lazyfox.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

private class AttachIconContent(
    private val attachSheet: MutableState<Boolean>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Opens the attach sheet. The click lambda is remembered so every recomposition passes
        // CircleIcon the same instance instead of a new one.
        CircleIcon(
            Icons.Rounded.AttachFile,
            remember { { attachSheet.value = true } },
            size = 34.dp,
            color = fox.surfaceTop,
            contentDescription = "Attach"
        )
    }
}
