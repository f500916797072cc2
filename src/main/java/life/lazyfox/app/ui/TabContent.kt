package life.lazyfox.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import life.lazyfox.app.ui.screens.DevicesScreen
import life.lazyfox.app.ui.screens.FilesScreen
import life.lazyfox.app.ui.screens.HomeScreen
import life.lazyfox.app.ui.screens.SessionsScreen
import life.lazyfox.app.ui.screens.SettingsScreen

/**
 * Tab is fixed per instance and matched with no else branch, so adding a Tab value needs a case
 * below.
 */
private class TabContent(
    /** Which tab this is, for the content-switch below. */
    private val tab: Tab,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer, "C:AppRoot.kt#9or74q")
    // The body runs unless the changed flags report no change and the composer allows skipping. In
    // that case the whole group is skipped.
    if ((changed and 3) != 2 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(2040077500, changed, -1,
            "life.lazyfox.app.ui.MainTabs.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:231)")
      }
      when (tab) {
        Tab.Home -> {
          // Each tab sits in its own group, so switching tabs never shares remembered state
          // between screens.
          composer.startReplaceGroup(1964148807)
          sourceInformation(composer, "232@11410L12")
          HomeScreen(composer, 0)
          composer.endReplaceGroup()
        }
        Tab.Sessions -> {
          composer.startReplaceGroup(1964150507)
          sourceInformation(composer, "233@11463L16")
          SessionsScreen(composer, 0)
          composer.endReplaceGroup()
        }
        Tab.Files -> {
          composer.startReplaceGroup(1964152232)
          sourceInformation(composer, "234@11517L13")
          FilesScreen(composer, 0)
          composer.endReplaceGroup()
        }
        Tab.Devices -> {
          composer.startReplaceGroup(1964153930)
          sourceInformation(composer, "235@11570L15")
          DevicesScreen(composer, 0)
          composer.endReplaceGroup()
        }
        Tab.Settings -> {
          composer.startReplaceGroup(1964155723)
          sourceInformation(composer, "236@11626L16")
          SettingsScreen(composer, 0)
          composer.endReplaceGroup()
        }
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When skipped, the output from the previous composition stays as it was.
      composer.skipToGroupEnd()
    }
  }
}
