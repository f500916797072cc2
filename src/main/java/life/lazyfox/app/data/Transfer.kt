package life.lazyfox.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Job

/**
 * One file transfer, a download or upload, with a [progress] fraction and a [detail] line.
 * Cancelling cancels the underlying coroutine [job].
 */
class Transfer internal constructor(
    title: String,
    val upload: Boolean = false,
) {
    /**
     * Compose state, so readers recompose on change.
     */
    var title by mutableStateOf(title)
    var progress by mutableFloatStateOf(-1f) // 0..1, or -1 = indeterminate
    var detail by mutableStateOf("")
    /**
     * Set by Transfers.run after construction; until then cancel() does nothing.
     */
    internal var job: Job? = null
    fun cancel() { job?.cancel() }
}
