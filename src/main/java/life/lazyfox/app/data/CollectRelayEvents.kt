/*
 * Forwards each event from RelayClient.events to Repo.handle, sequentially, while collecting.
 */
package life.lazyfox.app.data

suspend fun collectRelayEvents() {
    RelayClient.events.collect { ev -> Repo.handle(ev) }
}
