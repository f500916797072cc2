/*
 * Suspends until the given ChatStore finishes its open() call.
 */
package life.lazyfox.app.data

suspend fun openChat(store: ChatStore) {
    store.open()
}
