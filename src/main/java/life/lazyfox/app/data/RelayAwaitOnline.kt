package life.lazyfox.app.data

import kotlinx.coroutines.flow.first

/** Suspend until online. */
private suspend fun awaitOnline(): Conn =
    RelayClient.state.first { it == Conn.Online }
