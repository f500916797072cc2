package life.lazyfox.app.data

/**
 * Returns whatever store.resync() returns; does the same as handleResync7.
 */
suspend fun handleResync2(store: ChatStore) = store.resync()
