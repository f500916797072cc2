package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Host
import life.lazyfox.app.data.Session

// A session plus the host it lives on.
internal data class HostSession(val host: Host, val session: Session)
