package life.lazyfox.app.data

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID

/**
 * The phone's own identity for the relay: made once on first start and kept in the app's
 * preferences, so paired hosts come back after a restart. Sent in the hello frame.
 */
object Identity {
    lateinit var id: String
        private set
    lateinit var secret: String
        private set

    fun init(ctx: Context) {
        val sp = ctx.getSharedPreferences("lazyfox", Context.MODE_PRIVATE)
        id = sp.getString("identity.id", null) ?: UUID.randomUUID().toString()
        secret = sp.getString("identity.secret", null) ?: ByteArray(32).let {
            SecureRandom().nextBytes(it)
            Base64.encodeToString(it, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
        }
        // commit, not apply: the id must be on disk before the relay first sees it.
        sp.edit().putString("identity.id", id).putString("identity.secret", secret).commit()
    }
}
