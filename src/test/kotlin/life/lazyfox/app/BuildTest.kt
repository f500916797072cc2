package life.lazyfox.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun readsResources() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Lazyfox", ctx.getString(R.string.app_name))
    }
}
