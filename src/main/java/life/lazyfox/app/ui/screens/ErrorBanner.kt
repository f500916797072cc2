package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import life.lazyfox.app.ui.theme.Fox
import life.lazyfox.app.ui.theme.FoxType

@Composable
private fun LazyItemScope.errorBanner(error: MutableState<String?>) {
    // Reads error.value while composing, so the message follows state changes. A null value would
    // interpolate as the text "null".
    Text(
        "Could not refresh: ${error.value}",
        Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
        color = Fox.amber,
        style = FoxType.label,
    )
}
