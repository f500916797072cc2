/*
 * Holds one picked item's upload state in Compose snapshot state, so chips reading progress, path
 * or error redraw when the upload advances.
 */
package life.lazyfox.app.ui.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import life.lazyfox.app.data.Repo

/** 一次上传: 上传进度、结果路径与错误信息. */
class Attachment(val picked: Repo.Picked) {
    var progress: Float by mutableFloatStateOf(0f)
    var path: String? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    /**
     * Kept so removing the attachment can cancel its upload.
     */
    var job: Job? = null
}
