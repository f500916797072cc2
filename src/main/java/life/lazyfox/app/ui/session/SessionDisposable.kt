package life.lazyfox.app.ui.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import life.lazyfox.app.data.ChatStore
import life.lazyfox.app.data.Repo

// clears the visible session and releases the store on leaving the chat
@Composable
fun SessionDisposable(hostId: String, sessionId: String, store: ChatStore) {
    // The Unit key means this is set up once and disposed only on leaving.
    DisposableEffect(Unit) {
        onDispose {
            // Clears only if still this chat's pair, so another chat's value survives.
            if (Repo.visibleSession == hostId to sessionId) Repo.visibleSession = null
            Repo.releaseChat(store)
        }
    }
}
