package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxCard

/**
 * reload is a counter. Each retry adds one, so every tap produces a new value even after repeated
 * failures.
 */
@Composable
private fun LazyItemScope.ErrorItem(error: MutableState<String?>, reload: MutableIntState) {
    FoxCard(Modifier.padding(horizontal = 16.dp)) {
        // A null error falls back to a generic message.
        EmptyState(
            Icons.Rounded.FolderOff,
            "Cannot open this folder",
            error.value ?: "Something went wrong.",
            actionLabel = "Try again",
            onAction = { reload.intValue = reload.intValue + 1 },
        )
    }
}
