/*
 * Triggers the same immediate Repo refresh, taking the id from a Host.
 */
package life.lazyfox.app.data

suspend fun refreshHostOf(h: Host) = Repo.refreshHostNow(h.id)
