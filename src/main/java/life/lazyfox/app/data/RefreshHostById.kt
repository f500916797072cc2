/*
 * Asks Repo to refresh the host with this id immediately, returning its result.
 */
package life.lazyfox.app.data

suspend fun refreshHostById(hostId: String) = Repo.refreshHostNow(hostId)
