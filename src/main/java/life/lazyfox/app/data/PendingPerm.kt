package life.lazyfox.app.data

/** Item kinds that wait on the user while pending: a tool permission, questions, a plan. */
val NEEDS_KINDS = setOf("perm", "ask", "plan")

/** An item waiting on the user, with the session it belongs to. */
data class PendingPerm(val hostId: String, val sessionId: String, val item: Item)
