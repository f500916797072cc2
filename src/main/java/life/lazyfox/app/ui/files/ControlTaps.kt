package life.lazyfox.app.ui.files

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** A double tap calls [toggle]; a single tap shows or hides the controls. */
private suspend fun PointerInputScope.detectControlTaps(
    toggle: () -> Unit,
    controls: MutableState<Boolean>,
) {
    // With onDoubleTap set, onTap fires only after the double-tap timeout passes.
    detectTapGestures(
        onDoubleTap = { toggle() },
        onTap = { controls.value = !controls.value },
    )
}
