package life.lazyfox.app.data

/**
 * Returns whatever store.resync() returns.
 */
suspend fun handleResync2(store: ChatStore) = store.resync()
