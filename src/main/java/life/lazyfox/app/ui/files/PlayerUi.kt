/*
 * Holds video playback state as Compose snapshot state, so composables that read a field recompose
 * when something writes to it; the class itself only stores values.
 */
package life.lazyfox.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.VideoSize

/** Observable playback state for the video controls. */
class PlayerUi {
    var playing by mutableStateOf(false)
    /**
     * Starts true, so the state reads as buffering until a writer first clears it.
     */
    var buffering by mutableStateOf(true)
    var ended by mutableStateOf(false)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var buffered by mutableLongStateOf(0L)
    var video by mutableStateOf(VideoSize.UNKNOWN)
    var error by mutableStateOf<String?>(null)
    var speed by mutableFloatStateOf(1f)
}
