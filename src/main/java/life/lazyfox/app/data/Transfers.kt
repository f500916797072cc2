/*
 * Starts a Transfer, lists it in active, then launches block on Repo.scope, keeping the Job so
 * cancel() can stop it.
 */
package life.lazyfox.app.data

import androidx.compose.runtime.mutableStateListOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Runs transfers in the background on [Repo.scope], listing them in [active] while they run.
 */
object Transfers {
    val active = mutableStateListOf<Transfer>()

    fun run(
        title: String,
        upload: Boolean = false,
        failure: String = "Failed",
        block: suspend (Transfer) -> Unit,
    ): Transfer {
        val t = Transfer(title, upload)
        active.add(t)
        t.job = Repo.scope.launch {
            try {
                block(t)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling ends the coroutine instead of being reported as a
                // failure.
                throw e
            } catch (e: RelayException) {
                Repo.say("$failure: ${Repo.friendly(e.reason)}")
            } catch (e: Exception) {
                Repo.say("$failure: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Runs after success, failure or cancellation, so finished transfers leave active.
                active.remove(t)
            }
        }
        return t
    }
}
