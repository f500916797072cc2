package life.lazyfox.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.saveable.SaveableStateHolder
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Host
import life.lazyfox.app.ui.files.FileViewerScreen
import life.lazyfox.app.ui.screens.OnboardingScreen
import life.lazyfox.app.ui.screens.PairScreen
import life.lazyfox.app.ui.session.SessionScreen

/**
 * A null route means the root screen, which is picked from the hosts, whether they are known yet,
 * and the connection.
 */
private class ScreenContent(
    /** Navigation state handed to the main tabs. */
    private val nav: Nav,
    /** Saved state holder for the root tabs. */
    private val tabStates: SaveableStateHolder,
    /** Paired hosts, read when the screen is composed. */
    private val hostsDelegate: State<List<Host>>,
    /** Whether the host list is known yet, read when the screen is composed. */
    private val knownDelegate: State<Boolean>,
    /** Connection state, read when the screen is composed. */
    private val connDelegate: State<Conn>,
) : Function4<AnimatedContentScope, Screen, Composer, Int, Unit> {
  override fun invoke(
    updatedScope: AnimatedContentScope,
    s: Screen,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C:AppRoot.kt#9or74q")
    if (isTraceInProgress()) {
      traceEventStart(-1895201336, changed, -1,
          "life.lazyfox.app.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:148)")
    }
    // Every route branch opens its own replaceable group. Moving between branches then replaces
    // the previous screen's remembered state instead of reusing it.
    when (val route = s.route) {
      null -> {
        composer.startReplaceGroup(-714674685)
        sourceInformation(composer, "")
        // Root order: any paired host shows the tabs, even while connecting. The splash shows only
        // while the host list is unknown and a connection is in progress. Anything else shows
        // onboarding, for example a known empty list.
        when {
          hostsDelegate.value.isNotEmpty() -> {
            composer.startReplaceGroup(-714673073)
            sourceInformation(composer, "150@7618L24")
            MainTabs(
                nav = nav,
                tabStates = tabStates,
                composer, 
                0,
)
            composer.endReplaceGroup()
          }
          // If connecting ends before the host list is known, onboarding shows instead of a splash
          // that never ends.
          !knownDelegate.value && connDelegate.value == Conn.Connecting -> {
            composer.startReplaceGroup(-714670209)
            sourceInformation(composer, "151@7708L8")
            Splash(composer, 0)
            composer.endReplaceGroup()
          }
          else -> {
            composer.startReplaceGroup(-714668759)
            sourceInformation(composer, "152@7753L18")
            OnboardingScreen(composer, 0)
            composer.endReplaceGroup()
          }
        }
        composer.endReplaceGroup()
      }
      is Route.SessionRoute -> {
        composer.startReplaceGroup(-714665721)
        sourceInformation(composer, "154@7847L48")
        SessionScreen(
            hostId = route.hostId,
            sessionId = route.sessionId,
            title = route.terminal,
            composer, 
            0,
)
        composer.endReplaceGroup()
      }
      is Route.PairRoute -> {
        composer.startReplaceGroup(-714662711)
        sourceInformation(composer, "155@7942L18")
        PairScreen(route.code, composer, 0)
        composer.endReplaceGroup()
      }
      is Route.FileRoute -> {
        composer.startReplaceGroup(-714660630)
        sourceInformation(composer, "156@8007L19")
        FileViewerScreen(route, composer, 0)
        composer.endReplaceGroup()
      }
      else -> {
        // Any Route not matched above throws, so a new kind of Route needs its own branch here.
        composer.startReplaceGroup(-714676356)
        composer.endReplaceGroup()
        throw NoWhenBranchMatchedException()
      }
    }
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
