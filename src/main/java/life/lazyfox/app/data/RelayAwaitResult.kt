package life.lazyfox.app.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

/** Suspend awaiting the answer a given call is waiting for. */
private suspend fun awaitResult(waiter: CompletableDeferred<JsonObject>) = waiter.await()
