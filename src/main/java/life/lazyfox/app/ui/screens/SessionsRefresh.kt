package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState

import life.lazyfox.app.data.Repo

/**
 * Reloads everything from the repository. The spinner is shown for as long
 * as the refresh runs.
 */
internal suspend fun refreshSessions(refreshing: MutableState<Boolean>) {
    // Set before the suspending call so the spinner stays visible for the whole reload.
    refreshing.value = true
    Repo.refreshAll()
    refreshing.value = false
}
