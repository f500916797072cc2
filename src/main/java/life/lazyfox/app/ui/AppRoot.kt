package life.lazyfox.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.haze
import dev.chrisbanes.haze.hazeChild
import kotlinx.coroutines.delay
import life.lazyfox.app.data.Conn
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfers
import life.lazyfox.app.service.RelayService
import life.lazyfox.app.ui.components.FoxMark
import life.lazyfox.app.ui.components.StatusDot
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.files.TransferHost
import life.lazyfox.app.ui.files.overlayLift
import life.lazyfox.app.ui.files.FileViewerScreen
import life.lazyfox.app.ui.screens.DevicesScreen
import life.lazyfox.app.ui.screens.FilesScreen
import life.lazyfox.app.ui.screens.HomeScreen
import life.lazyfox.app.ui.screens.NewSessionSheet
import life.lazyfox.app.ui.screens.OnboardingScreen
import life.lazyfox.app.ui.screens.PairScreen
import life.lazyfox.app.ui.screens.SessionsScreen
import life.lazyfox.app.ui.screens.SettingsScreen
import life.lazyfox.app.ui.session.SessionScreen
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Bottom clearance for overlays on the tabs. The floating bar takes 66dp plus a 10dp margin above
 * the navigation-bar inset, so 92dp keeps overlays clear of it.
 */
val NavBarSpace = 92.dp

@Composable
fun AppRoot(nav: Nav) {
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    val known by Repo.hostsKnown.collectAsStateWithLifecycle()
    val conn by RelayClient.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Ask the notification permission once, the first time the user has a
    // paired device (Android 13+). Then keep the service in step.
    val askNotif = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { RelayService.sync(ctx) }
    // Keyed on emptiness, not the list, so it reruns only when the first device appears or the
    // last one goes. The flag is set before launching, so the prompt is never shown twice, and the
    // service syncs whatever the user answers.
    LaunchedEffect(hosts.isNotEmpty()) {
        if (hosts.isEmpty()) { RelayService.sync(ctx); return@LaunchedEffect }
        // Below API 33 there is no runtime notification permission to request, so only the service
        // sync runs.
        if (Build.VERSION.SDK_INT >= 33 && !Prefs.askedNotifications.value) {
            Prefs.setAskedNotifications()
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else RelayService.sync(ctx)
    }

    // Show the "reconnecting" banner only after the link has been down for a
    // moment, so a healthy flap doesn’t flicker it.
    var showBanner by remember { mutableStateOf(false) }
    // A new state cancels the pending delay. A return to Online or Idle within 1500ms therefore
    // never shows the banner. Moving between down states restarts the delay but leaves an
    // already-shown banner up.
    LaunchedEffect(conn) {
        if (conn == Conn.Online || conn == Conn.Idle) showBanner = false
        else { delay(1500); showBanner = true }
    }

    // A tick every 30 seconds, provided as LocalTick so relative times stay fresh.
    val tick by produceState(0) { while (true) { delay(30_000); value++ } }

    // Held above the route switch, so each tab's saveable state survives while a pushed route
    // takes MainTabs out of composition.
    val tabStates = rememberSaveableStateHolder()

    CompositionLocalProvider(LocalNav provides nav, LocalTick provides tick) {
        Column(Modifier.fillMaxSize().background(fox.bg)) {
            // Reads conn on each run rather than at construction, so the banner always follows the
            // latest connection state.
            AnimatedVisibility(
                showBanner,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) { ConnectionBanner(conn) }
            // Weight gives the screen whatever height the banner leaves.
            Box(Modifier.weight(1f).then(
                // While the banner holds the status-bar space, stop the inner
                // screen from adding that inset again under its own top bar.
                if (showBanner) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier
            )) {
                // System back pops the nested stack, then climbs out of a tab.
                BackHandler(nav.stack.isNotEmpty() || nav.tab != Tab.Home) {
                    // back() reports whether it popped anything. With an empty stack on a non-Home
                    // tab, back goes to Home. On Home with an empty stack the handler is disabled
                    // and the system handles back.
                    if (!nav.back()) nav.tab = Tab.Home
                }

                // Forward = spring slide in from the right + fade; back = slide out
                // to the right, revealing the screen underneath.
                val screen = Screen(nav.stack.size, nav.stack.lastOrNull())
                // Keyed by route, so a push animates only when the top route changes. Equal depth
                // counts as forward. Splash, onboarding and the tabs all share the null route, so
                // switching between them swaps content without a slide.
                AnimatedContent(
                    targetState = screen,
                    contentKey = { it.route },
                    label = "route",
                    transitionSpec = {
                        val spr = spring<IntOffset>(dampingRatio = 0.9f, stiffness = 420f)
                        if (targetState.depth >= initialState.depth) {
                            (slideInHorizontally(spr) { it } + fadeIn(tween(160)))
                                .togetherWith(
                                    slideOutHorizontally(spr) { -it / 4 } +
                                        fadeOut(tween(220)),
                                )
                        } else {
                            (slideInHorizontally(spr) { -it / 4 } + fadeIn(tween(160)))
                                .togetherWith(
                                    slideOutHorizontally(spr) { it } + fadeOut(tween(220)),
                                )
                        }
                    },
                ) { s ->
                    // A null route means the root screen, which is picked from the hosts, whether
                    // they are known yet, and the connection.
                    when (val route = s.route) {
                        // Root order: any paired host shows the tabs, even while connecting. The
                        // splash shows only while the host list is unknown and a connection is in
                        // progress. Anything else shows onboarding, for example a known empty list.
                        null -> when {
                            hosts.isNotEmpty() -> MainTabs(nav, tabStates)
                            // If connecting ends before the host list is known, onboarding shows
                            // instead of a splash that never ends.
                            !known && conn == Conn.Connecting -> Splash()
                            else -> OnboardingScreen()
                        }
                        is Route.SessionRoute -> SessionScreen(
                            hostId = route.hostId,
                            sessionId = route.sessionId,
                            terminal = route.terminal,
                        )
                        is Route.PairRoute -> PairScreen(route.code, route.relay)
                        is Route.FileRoute -> FileViewerScreen(route)
                    }
                }
                val onTabs =
                    nav.stack.isEmpty() && hosts.isNotEmpty()
                // On the tabs this pads by NavBarSpace minus 6dp plus overlayLift, so 86dp plus
                // the lift; elsewhere it pads by 14dp.
                TransferHost(
                    // On the tabs, sit above the floating tab bar; elsewhere keep
                    // a 14dp gap from the bottom edge.
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding().imePadding()
                        .padding(bottom = if (onTabs) NavBarSpace - 6.dp + overlayLift else 14.dp),
                )
                // Each active transfer adds 84dp, capped at three. For example, 2 transfers give
                // 168dp and 5 give 252dp, on top of MessageHost's own 104dp base and, on the tabs,
                // overlayLift.
                MessageHost(
                    Modifier.align(Alignment.BottomCenter),
                    // Lift the toast above the transfer strips, counting at most three, and above the
                    // Files bar that overlayLift measures.
                    (if (Transfers.active.isEmpty()) 0.dp else 84.dp * minOf(Transfers.active.size, 3)) +
                        if (onTabs) overlayLift else 0.dp,
                )
            }
        }
        // New-session sheet over the whole screen.
        nav.newSession?.let { args ->
            NewSessionSheet(args, onDismiss = { nav.newSession = null })
        }
    }
}

@Composable
private fun Splash() { Box(Modifier.fillMaxSize().background(fox.bg), contentAlignment = Alignment.Center) { FoxMark(size = 72.dp) } }

@Composable
private fun ConnectionBanner(conn: Conn) {
    // A refused phone gets a static red dot, since retrying won't help; other down states get an
    // amber spinner.
    val refused = conn == Conn.Refused
    val color = if (refused) fox.red else fox.amber
    Row(
        Modifier.fillMaxWidth().background(color.copy(alpha = if (fox.isDark) 0.16f else 0.14f))
            .statusBarsPadding().height(30.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        if (refused) StatusDot(color)
        else CircularProgressIndicator(Modifier.size(11.dp), color = color, strokeWidth = 1.6.dp)
        Spacer(Modifier.width(8.dp))
        Text(
            when (conn) {
                Conn.Refused -> "The relay refused this phone"
                Conn.Connecting -> "Connecting to the relay…"
                else -> "Reconnecting…"
            },
            color = color, style = FoxType.caption,
        )
    }
}

/**
 * Toast-style feedback: a floating pill above the tab bar showing each message
 * from [Repo.messages].
 */
@Composable
private fun MessageHost(modifier: Modifier = Modifier, lift: Dp = 0.dp) {
    var message by remember { mutableStateOf<String?>(null) }
    var shown by remember { mutableStateOf(false) }
    // The collector runs for as long as this host stays composed. Each message is set, shown, and
    // hidden again after 2.8 seconds.
    LaunchedEffect(Unit) {
        Repo.messages.collect {
            message = it
            shown = true
            // collect suspends here, so a following message is not set until this one has been
            // hidden.
            delay(2800)
            shown = false
        }
    }
    AnimatedVisibility(
        shown, modifier = modifier.navigationBarsPadding().imePadding().padding(start = 24.dp, end = 24.dp, bottom = 104.dp + lift),
        enter = slideInVertically(spring(0.75f, 500f)) { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        Text(
            message.orEmpty(),
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(fox.primary)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = fox.onPrimary, style = FoxType.labelBold,
        )
    }
}

// ── Tabs ──────────────────────────────────────────────────────────────────────

@Composable
private fun MainTabs(nav: Nav, holder: SaveableStateHolder) {
    // One HazeState links the blurred content source below with the tab bar that samples it.
    val haze = remember { HazeState() }
    val perms by Repo.perms.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize()) {
        // Tab content fills the screen; the bar floats over it, unpadded.
        Box(Modifier.fillMaxSize().haze(haze)) {
            // State is keyed by the tab's enum name, so renaming an entry drops that tab's saved
            // state.
            AnimatedContent(
                nav.tab,
                label = "tab",
                transitionSpec = { fadeIn(tween(180)).togetherWith(fadeOut(tween(120))) },
            ) { tab ->
                holder.SaveableStateProvider(tab.name) { TabContent(tab) }
            }
        }
        // Floating liquid-glass tab bar — a frosted pill that blurs the content
        // behind it (haze), inset from the edges and lifted by the nav-bar inset.
        val h = rememberHaptics()
        // A 33dp corner on a 66dp height makes fully round ends. Clipping comes before hazeChild
        // so the blur stays inside the pill.
        Row(
            Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
                .fillMaxWidth().height(66.dp)
                .clip(RoundedCornerShape(33.dp))
                // Frosted glass tinted `navBar`, with a light/dark-adaptive hairline border.
                .hazeChild(haze, style = HazeStyle(fox.bg, listOf(HazeTint(fox.navBar)), blurRadius = 28.dp, noiseFactor = 0.04f))
                .border(0.5.dp, if (fox.isDark) Color.White.copy(alpha = 0.09f) else Color.Black.copy(alpha = 0.06f), RoundedCornerShape(33.dp))
                // Inset the items from the pill's edges.
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar shows tabs in enum order. Sessions gets a badge while permission requests
            // are pending. Tapping the selected tab does nothing and gives no haptic.
            Tab.entries.forEach { tab ->
                NavItem(
                    icon = when (tab) {
                        Tab.Home -> Icons.Rounded.Home
                        Tab.Sessions -> Icons.Rounded.Forum
                        Tab.Files -> Icons.Rounded.Folder
                        Tab.Devices -> Icons.Rounded.Devices
                        Tab.Settings -> Icons.Rounded.Settings
                    },
                    label = tab.label,
                    selected = nav.tab == tab,
                    badge = tab == Tab.Sessions && perms.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { if (nav.tab != tab) { h.tick(); nav.tab = tab } }
            }
        }
    }
}

/**
 * Tab is matched with no else branch, so adding a Tab value needs a case below. Each tab sits in its
 * own branch, so switching tabs never shares remembered state between screens.
 */
@Composable
private fun TabContent(tab: Tab) {
    when (tab) {
        Tab.Home -> HomeScreen()
        Tab.Sessions -> SessionsScreen()
        Tab.Files -> FilesScreen()
        Tab.Devices -> DevicesScreen()
        Tab.Settings -> SettingsScreen()
    }
}

@Composable
private fun NavItem(
    icon: ImageVector, label: String, selected: Boolean, badge: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    val color = if (selected) fox.text else fox.textSecondary
    // A circular bounce-tap over the whole item.
    Column(
        modifier.height(54.dp).clip(CircleShape).bounceClick(scale = 0.9f, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // The Box lets the badge dot overlay the icon's top-end corner.
        Box {
            Icon(icon, label, tint = color, modifier = Modifier.size(24.dp))
            if (badge) Box(
                Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(fox.amber),
            )
        }
        Spacer(Modifier.height(3.dp))
        // Labels stay on one line, and the micro style's letter spacing is dropped so longer
        // labels fit the narrow slot.
        Text(label, color = color, style = FoxType.micro.copy(letterSpacing = TextUnit.Unspecified), maxLines = 1)
    }
}
