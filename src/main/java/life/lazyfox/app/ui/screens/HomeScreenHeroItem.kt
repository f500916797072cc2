package life.lazyfox.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Session

/** The hero card; its switch action opens the device switcher. */
@Composable
internal fun LazyItemScope.HeroItem(
    host: Host,
    info: HostInfo,
    sessions: List<Session>,
    perms: List<PendingPerm>,
    switcher: MutableState<Boolean>,
) {
    // remember keeps one lambda instance across recompositions; it only ever sets switcher to
    // true, never back.
    Hero(host, info, sessions, perms.size, onSwitch = remember { { switcher.value = true } })
}
