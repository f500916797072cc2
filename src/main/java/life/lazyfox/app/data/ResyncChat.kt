package life.lazyfox.app.data

/**
 * Returns whatever store.resync() returns.
 */
suspend fun resyncChat(store: ChatStore) = store.resync()
