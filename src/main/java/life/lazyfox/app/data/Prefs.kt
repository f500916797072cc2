/*
 * Keeps app settings as observable state flows backed by a private shared-preferences file, along
 * with a raw key-value passthrough and a per-host recent-folder list. init must run before any
 * other method, because sp is lateinit and every setter and reader uses it; until then the flows
 * hold only their built-in defaults. Each setter updates its flow first and then queues the disk
 * write with apply.
 */
package life.lazyfox.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

object Prefs {
    private lateinit var sp: SharedPreferences
    val relayUrl = MutableStateFlow("wss://relay.example/ws")
    val deviceName = MutableStateFlow(Build.MODEL ?: "Phone")
    val theme = MutableStateFlow("system")
    val notifications = MutableStateFlow(true)
    val askedNotifications = MutableStateFlow(false)
    val showHidden = MutableStateFlow(false)
    val termFontSize = MutableStateFlow(12)

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("lazyfox", Context.MODE_PRIVATE)
        // A stored relay that is blank or missing falls back to the default, the same result
        // setRelayUrl gives for blank input.
        relayUrl.value = sp.getString("relay", null)?.takeIf { it.isNotBlank() }
            ?: "wss://relay.example/ws"
        deviceName.value = sp.getString("name", null)?.takeIf { it.isNotBlank() }
            ?: Build.MODEL ?: "Phone"
        theme.value = sp.getString("theme", "system") ?: "system"
        notifications.value = sp.getBoolean("notifications", true)
        askedNotifications.value = sp.getBoolean("askedNotifications", false)
        showHidden.value = sp.getBoolean("showHidden", false)
        termFontSize.value = sp.getInt("termFont", 12)
    }

    fun setRelayUrl(v: String) {
        // Input is trimmed before it is stored, so "  " saves the default URL and not an empty
        // string.
        val u = v.trim().ifBlank { "wss://relay.example/ws" }
        relayUrl.value = u; sp.edit().putString("relay", u).apply()
    }
    fun setDeviceName(v: String) {
        val n = v.trim().ifBlank { Build.MODEL ?: "Phone" }
        deviceName.value = n; sp.edit().putString("name", n).apply()
    }
    fun setTheme(v: String) { theme.value = v; sp.edit().putString("theme", v).apply() }
    fun setNotifications(v: Boolean) { notifications.value = v; sp.edit().putBoolean("notifications", v).apply() }
    fun setAskedNotifications() { askedNotifications.value = true; sp.edit().putBoolean("askedNotifications", true).apply() }
    fun setShowHidden(v: Boolean) { showHidden.value = v; sp.edit().putBoolean("showHidden", v).apply() }
    fun setTermFontSize(v: Int) { termFontSize.value = v; sp.edit().putInt("termFont", v).apply() }

    // raw string store; a null value removes the key
    fun getString(key: String): String? = sp.getString(key, null)
    fun putString(key: String, value: String?) {
        sp.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    // Recent folders per host, newest first, at most 8; unreadable data yields an empty list.
    fun recentFolders(hostId: String): List<String> {
        val raw = sp.getString("recent.$hostId", null) ?: return emptyList()
        // Malformed stored JSON is swallowed and yields an empty list, so the next add overwrites
        // it.
        return runCatching { J.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrElse { emptyList() }
    }
    fun addRecentFolder(hostId: String, path: String) {
        // Moves an existing path to the front instead of duplicating it: with [a, b, c], adding b
        // gives [b, a, c]. A ninth distinct entry drops the oldest.
        val list = (listOf(path) + recentFolders(hostId).filterNot { it == path }).take(8)
        sp.edit().putString("recent.$hostId", J.encodeToString(ListSerializer(String.serializer()), list)).apply()
    }
}
