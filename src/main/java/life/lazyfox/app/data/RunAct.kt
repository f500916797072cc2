package life.lazyfox.app.data

/** Run an action; on a relay rejection, surface a friendly message
 *  instead of letting the exception escape. Tells whether the block ran through. */
suspend fun runAct(block: suspend () -> Unit): Boolean {
    // Only RelayException is caught; any other exception still propagates to the caller.
    try {
        block()
        return true
    } catch (e: RelayException) {
        Repo.say(Repo.friendly(e.reason))
        return false
    }
}
