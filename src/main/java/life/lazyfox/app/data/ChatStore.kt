package life.lazyfox.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * состояние диалога одной сессии в памяти: история через `relay.history`,
 * живые события через подписку `session.sub`.
 */
class ChatStore(val hostId: String, val sessionId: String, private val scope: CoroutineScope) {

    val items = MutableStateFlow(listOf<Item>())
    val loading = MutableStateFlow(true)
    val error = MutableStateFlow<String?>(null)
    val hasEarlier = MutableStateFlow(false)
    val loadingEarlier = MutableStateFlow(false)
    val turnActive = MutableStateFlow(false)
    /** сколько экранов держат этот стор. */
    var refs = 0

    /** открыт ли сейчас `session.sub`. */
    val subscribed = MutableStateFlow(false)

    private val list = ArrayList<Item>()
    private val byId = HashMap<String, Int>()
    /** `seq` самого раннего события в `list`. */
    private var firstSeq = 0L
    var lastSeq = 0L
        private set
    private var loaded = false
    private val buffered = ArrayList<RelayEvent.Ev>()
    private var publishJob: Job? = null

    /** загружена ли история хотя бы раз. */
    val isLoaded get() = loaded

    /** подписка и загрузка истории; повторный вызов дотягивает с [lastSeq]. */
    suspend fun open() {
        loading.value = !loaded
        error.value = null
        // подписка до загрузки истории
        subscribe()
        try {
            val since = if (loaded) lastSeq else null
            val r = RelayClient.request(
                "relay.history",
                obj("host" to hostId, "session" to sessionId, "after" to since),
            )
            applyHistory(r, initial = !loaded)
            // This must be set before the replay below, or onEvent would put the pending events
            // straight back into buffered.
            loaded = true
            // то, что успело прийти вживую, прогоняем поверх истории
            val pending = buffered.toList(); buffered.clear()
            for (ev in pending) onEvent(ev)
        } catch (e: RelayException) {
            // если уже загружено — остаёмся на том, что есть; иначе показываем ошибку
            if (!loaded) error.value = e.reason
        } finally {
            loading.value = false
        }
    }

    private suspend fun subscribe() {
        try {
            RelayClient.request("session.sub", obj("session" to sessionId), hostId)
            subscribed.value = true
        } catch (_: RelayException) {
            subscribed.value = false
        }
    }

    /** после обрыва связи: переподписка и догонка пропущенного; если ещё не загружено — [open]. */
    suspend fun resync() {
        if (!loaded) {
            open()
            return
        }
        subscribe()
        catchUp()
    }

    suspend fun close() {
        subscribed.value = false
        // Any failure to unsubscribe is ignored; subscribed is already false.
        runCatching { RelayClient.request("session.unsub", obj("session" to sessionId), hostId) }
    }

    private var catching = false
    private var catchAgain = false

    /** живое событие; при разрыве в `seq` догоняем через [catchUp]. */
    fun onEvent(ev: RelayEvent.Ev) {
        // Deltas without seq are dropped while loading; only numbered events are buffered.
        if (!loaded) {                  // история ещё грузится: события с seq копим до конца open()
            if (ev.seq != null) buffered.add(ev)
            return
        }
        val seq = ev.seq
        if (seq == null) {
            if (ev.e == "delta") applyDelta(ev.d)
            return
        }
        // Duplicates and events already covered by history are ignored, so replaying buffered
        // events or overlapping history pages is harmless.
        if (seq <= lastSeq) return
        if (seq == lastSeq + 1) {
            applyOne(ev.e, ev.d)
            lastSeq = seq
            publishSoon()
        } else if (catching) {
            catchAgain = true // уже дотягиваем, повторить после текущего хода
        } else {
            scope.launch { catchUp() }
        }
    }

    /** дотягивает пропущенное через `relay.history` с `after` = [lastSeq]. */
    private suspend fun catchUp() {
        if (catching) {
            catchAgain = true
            return
        }
        catching = true
        try {
            // Each pass asks for everything after the current lastSeq, so a gap reported during a
            // pass is covered by the next pass.
            do {
                catchAgain = false
                val r = RelayClient.request(
                    "relay.history",
                    obj("host" to hostId, "session" to sessionId, "after" to lastSeq),
                )
                applyHistory(r, initial = false)
            } while (catchAgain)
        } catch (_: RelayException) {
            // догонка не удалась, ленту оставляем как есть
        } finally {
            catching = false
        }
    }

    /** подгружает более ранние события через `before`. */
    suspend fun loadEarlier() {
        if (loadingEarlier.value || !hasEarlier.value || firstSeq <= 1) return
        loadingEarlier.value = true
        try {
            val r = RelayClient.request(
                "relay.history",
                obj("host" to hostId, "session" to sessionId, "before" to firstSeq, "limit" to 300),
            )
            val prev = parse(r).filter { it.seq < firstSeq }
            if (prev.isNotEmpty()) {
                // ранние события кладём первыми, текущие item — поверх
                val rest = list.toList()
                list.clear(); byId.clear()
                // quiet keeps old turn events from overwriting turnActive for the current turn.
                for (it in prev) applyOne(it.e, it.d, quiet = true)
                // An id present in both keeps its earlier position but takes the current version,
                // e.g. prev a,b and rest b,c give a, b from rest, c.
                for (it in rest) put(it)
                // prev is sorted by seq, so its first entry is the lowest.
                firstSeq = prev.first().seq
                hasEarlier.value = firstSeq > 1
                publishNow()
            } else hasEarlier.value = false
        } catch (_: RelayException) {
            // ленту оставляем как есть
        } finally {
            loadingEarlier.value = false
        }
    }

    private class Parsed(val seq: Long, val e: String, val d: JsonObject)

    /** разбор пачки событий на Default, по возрастанию `seq`. */
    private suspend fun parse(r: JsonObject): List<Parsed> = withContext(Dispatchers.Default) {
        arr(r, "events")?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val s = long_(o, "seq") ?: return@mapNotNull null
            Parsed(s, str(o, "e") ?: "", obj(o, "d") ?: EMPTY_OBJ)
        }?.sortedBy { it.seq } ?: emptyList()
    }

    /** наложить пачку истории; `initial` начинает ленту заново. */
    private suspend fun applyHistory(r: JsonObject, initial: Boolean) {
        val events = parse(r)
        if (initial) {
            list.clear(); byId.clear()
            val first = events.firstOrNull()?.seq ?: 1L
            firstSeq = first
            // One below the first event, so the loop below applies that event. An empty batch
            // gives firstSeq 1 and lastSeq 0.
            lastSeq = first - 1
            hasEarlier.value = first > 1
        }
        for (ev in events) {
            if (ev.seq <= lastSeq) continue
            applyOne(ev.e, ev.d)
            lastSeq = ev.seq
        }
        // пустая пачка: берём высоту из `lastSeq` ответа
        val base = long_(r, "lastSeq") ?: 0L
        // Only for an empty batch: with lastSeq 40 in the reply and nothing newer, lastSeq becomes
        // 40 and live event 41 applies directly.
        if (base > lastSeq && events.isEmpty()) lastSeq = base

        val live = arr(r, "live")
        val streaming = streamingNow()
        if (!streaming) dropProvisional()

        // `live` — незавершённые реплики хода, берём только пока сессия стримит
        val reveal = if (streaming) live else null
        if (reveal != null) for (el in reveal) {
            val o = el as? JsonObject ?: continue
            val id = str(o, "id") ?: continue
            // уже окончательный item с тем же `id` не перетираем
            val prev = byId[id]?.let { list[it] }
            // A final item with the same id wins over live text.
            if (prev != null && !prev.streaming) continue
            put(Item(
                id,
                str(o, "kind") ?: "text",
                str(o, "text") ?: "",
                ts = System.currentTimeMillis(),
                streaming = true,
            ))
        }
        publishNow()
    }

    /** применить одно событие. при `quiet` событие `turn` не трогает `turnActive`. */
    private fun applyOne(e: String, d: JsonObject, quiet: Boolean = false) {
        when (e) {
            "item" -> runCatching { J.decodeFromJsonElement(Item.serializer(), d) }.getOrNull()?.let(::put)
            "turn" -> if (!quiet) {
                // Any state other than "start" ends the turn.
                val live = str(d, "state") == "start"
                turnActive.value = live
                // при завершении хода убираем провизорные item
                if (!live) dropProvisional()
            }
        }
    }

    /** дописывает текст дельты к провизорному item или заводит новый, пока сессия стримит. */
    private fun applyDelta(d: JsonObject) {
        val id = str(d, "id") ?: return
        val text = str(d, "text") ?: return
        val i = byId[id]
        if (i == null) {
            // Without a known id, a delta only creates an item while the session streams. A final
            // item never gets delta text appended.
            if (!streamingNow()) return
            put(Item(
                id,
                str(d, "kind") ?: "text",
                text,
                ts = System.currentTimeMillis(),
                streaming = true,
            ))
        } else {
            val cur = list[i]
            if (cur.streaming) list[i] = cur.copy(text = cur.text + text)
        }
        publishSoon()
    }

    /** стримит ли сессия: по статусу из реестра, иначе по последнему `turn`. */
    private fun streamingNow(): Boolean {
        val s = Repo.session(hostId, sessionId)
        // With no session or no status, the last turn event decides.
        return s?.status?.let { it == "busy" || it == "starting" || it == "waiting" }
            ?: turnActive.value
    }

    /** ход завершился: гасим `turnActive` и убираем провизорные item. */
    fun settle() {
        turnActive.value = false
        if (list.any { it.streaming }) { dropProvisional(); publishNow() }
    }

    /** снести провизорные (`streaming`) item и пересобрать индекс. */
    private fun dropProvisional() { if (list.any { it.streaming }) { list.removeAll { it.streaming }; byId.clear(); list.forEachIndexed { i, it -> byId[it.id] = i } } }

    /** положить item в ленту; при совпадении `id` заменить на месте. */
    private fun put(item: Item) {
        val i = byId[item.id]
        // byId holds each item's index in list, so every change to list must keep it in step.
        if (i != null) list[i] = item else { byId[item.id] = list.size; list.add(item) }
    }

    /** частые обновления публикуем не чаще раза в 32 мс. */
    private fun publishSoon() {
        // Changes made while a publish is pending are included, since publishNow copies the list
        // when it runs.
        if (publishJob?.isActive == true) return
        publishJob = scope.launch { delay(32); publishNow() }
    }

    /**
     * A fresh copy is published so later edits to list never reach the emitted value.
     */
    private fun publishNow() { items.value = list.toList() }

    /** item, ждущие ответа. */
    fun pending(): List<Item> = list.filter { it.needsAnswer }
}
