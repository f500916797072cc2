package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Host

/** Binds [host] to [go] so it can be called with a path only. */
private fun goHost(host: Host, go: (Host, String) -> Unit): (String) -> Unit = { path -> go(host, path) }
