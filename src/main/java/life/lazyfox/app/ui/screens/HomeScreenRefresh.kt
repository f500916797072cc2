package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Repo

/** Refreshes [host] now, with `refreshing` set while the refresh runs. */
internal suspend fun refreshHost(host: Host, refreshing: MutableState<Boolean>) {
    // Set before the suspending call so the flag covers the whole refresh.
    refreshing.value = true
    Repo.refreshHostNow(host.id)
    refreshing.value = false
}
