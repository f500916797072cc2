package life.lazyfox.app

import android.os.Looper.getMainLooper
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import life.lazyfox.app.data.Repo
import org.robolectric.Shadows.shadowOf

/** Idles the paused main looper until [done] holds; its clock moves on so Main delays run. */
internal fun await(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** Runs a Repo call on Repo.scope (the main thread), as the screens do, and waits for its result. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> call(block: suspend () -> T): T {
    val d: Deferred<T> = Repo.scope.async { block() }
    await { d.isCompleted }
    return d.getCompleted()
}
