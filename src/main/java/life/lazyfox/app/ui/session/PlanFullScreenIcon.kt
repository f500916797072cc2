/*
 * Shows a compact expand button that sets a boolean state owned by the caller, leaving the
 * full-screen layout to whatever reads that state.
 */
package life.lazyfox.app.ui.session

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.fox

/** Full screen button: switches the plan to full screen. */
@Composable
internal fun PlanFullScreenIcon(fullState: MutableState<Boolean>) {
    // The lambda is remembered per state object, so recompositions reuse one handler; tapping
    // while the value is already true changes nothing.
    CircleIcon(Icons.Rounded.OpenInFull, remember(fullState) { { fullState.value = true } },
        size = 34.dp, background = fox.codeBg, contentDescription = "Full screen")
}
