package life.lazyfox.app.ui.files

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import life.lazyfox.app.data.HostFile

/** Pager content for a single page of the image gallery: an [ImagePage] bound to that page's [ZoomState]. */
@Composable
internal fun PagerScope.ImagePagerItem(
    hostId: String,
    paths: List<String>,
    zooms: HashMap<Int, ZoomState>,
    chrome: MutableState<Boolean>,
    files: SnapshotStateMap<String, HostFile>,
    page: Int,
) {
    // Keyed on page and kept in the shared map, so a page keeps its zoom when scrolled away and
    // back.
    val zoom = remember(page) { zooms.getOrPut(page) { ZoomState() } }
    // onLoaded is rebuilt when paths or page change, so a loaded file is always stored under this
    // page's current path.
    ImagePage(
        hostId = hostId, path = paths[page], zoom = zoom,
        onToggleChrome = remember { { chrome.value = !chrome.value } },
        onLoaded = remember(paths, page) { { f -> files[paths[page]] = f } },
    )
}
