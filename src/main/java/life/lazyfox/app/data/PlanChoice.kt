package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/** One way to answer a plan: [key] is sent back, [label] is shown. */
@Serializable
data class PlanChoice(
    val key: String,
    val label: String = "",
)
