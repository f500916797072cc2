package life.lazyfox.app.data

import kotlinx.serialization.json.JsonObject

/** relay 推送的一条事件。 */
sealed interface RelayEvent {
    /** welcome：附带当前的 host 列表。 */
    data class Welcome(val hosts: List<Host>) : RelayEvent
    /** hosts：新的 host 列表。 */
    data class Hosts(val hosts: List<Host>) : RelayEvent
    /** presence：单个 host 的在线状态及最后在线时间。 */
    data class Presence(val host: String, val online: Boolean, val lastSeen: Long) : RelayEvent
    /** 业务事件：来自某个 host（可选 session），seq 可为空。 */
    data class Ev(
        val host: String,
        val session: String?,
        val seq: Long?,
        val e: String,
        val d: JsonObject,
        val ts: Long,
    ) : RelayEvent
}
