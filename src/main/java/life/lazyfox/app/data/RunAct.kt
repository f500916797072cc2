package life.lazyfox.app.data

/** Run an action; on a relay rejection, surface a friendly message
 *  instead of letting the exception escape. */
suspend fun runAct(block: suspend () -> Unit) {
    // Only RelayException is caught; any other exception still propagates to the caller.
    try {
        block()
    } catch (e: RelayException) {
        Repo.say(Repo.friendly(e.reason))
    }
}
