package life.lazyfox.app.data

/** Suspend until something is sent on the wake channel. */
private suspend fun waitForWake() {
    // Each receive consumes one wake; suspends while the channel is empty.
    RelayClient.wake.receive()
}
