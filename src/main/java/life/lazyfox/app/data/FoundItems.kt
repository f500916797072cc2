package life.lazyfox.app.data

import kotlinx.serialization.json.JsonObject

// foundItems collects the items still needing an answer out of a
// relay.history reply; a later event for the same item id replaces the
// earlier one, so each item is listed once.
internal fun foundItems(r: JsonObject): List<Item> {
    // A repeated id keeps its first position while taking the latest value.
    val byId = LinkedHashMap<String, Item>()
    arr(r, "events")?.forEach { ev ->
        val o = ev as? JsonObject ?: return@forEach
        if (str(o, "e") != "item") return@forEach
        val d = obj(o, "d") ?: return@forEach
        // An event that fails to decode is skipped, not fatal.
        val it = runCatching { J.decodeFromJsonElement(Item.serializer(), d) }.getOrNull() ?: return@forEach
        byId[it.id] = it
    }
    // Filtering after dedup lets a later answered event hide an earlier one.
    return byId.values.filter { it.needsAnswer }
}
