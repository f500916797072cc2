package life.lazyfox.app.data

/**
 * Returns whatever store.resync() returns; does the same as handleResync2.
 */
suspend fun handleResync7(store: ChatStore) = store.resync()
