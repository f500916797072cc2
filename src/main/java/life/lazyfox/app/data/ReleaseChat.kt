package life.lazyfox.app.data

// releaseChat closes the given chat store.
internal suspend fun releaseChat(store: ChatStore) {
    store.close()
}
