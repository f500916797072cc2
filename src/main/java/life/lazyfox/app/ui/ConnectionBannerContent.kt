package life.lazyfox.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import life.lazyfox.app.data.Conn

/**
 * Reads conn on each run rather than at construction, so the banner always follows the latest
 * connection state.
 */
private class ConnectionBannerContent(
    /** Connection state, read when the banner is composed. */
    private val connDelegate: State<Conn>,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
  override fun invoke(
    visibilityScope: AnimatedVisibilityScope,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C132@6367L22:AppRoot.kt#9or74q")
    // Trace start and end are guarded by the same check, so they stay paired.
    if (isTraceInProgress()) {
      traceEventStart(-949588325, changed, -1,
          "life.lazyfox.app.ui.AppRoot.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:132)")
    }
    ConnectionBanner(
        conn = connDelegate.value,
        composer, 
        0,
)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
