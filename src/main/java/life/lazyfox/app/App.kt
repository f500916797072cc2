/*
 * Initialises the app-wide singletons once at process start and then starts the relay client after
 * them. A process lifecycle observer keeps inFront in step with whether any activity is started,
 * and pokes the relay on each return to the front.
 */
package life.lazyfox.app

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import life.lazyfox.app.data.FileCache
import life.lazyfox.app.data.Identity
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.StreamCache
import life.lazyfox.app.service.Notifier

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Identity.init(this)
        Repo.init(this)
        StreamCache.init(this)
        FileCache.init(this)
        Notifier.init(this)
        RelayClient.start(this)
        // Foreground tracking; the relay is poked whenever the app comes back to the front.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                inFront = true
                RelayClient.poke()
            }
            override fun onStop(owner: LifecycleOwner) {
                inFront = false
            }
        })
    }
    /**
     * Volatile, so a value written by the lifecycle callbacks is visible to reads on any thread.
     * It stays false until the first onStart.
     */
    companion object { @Volatile var inFront: Boolean = false }
}
