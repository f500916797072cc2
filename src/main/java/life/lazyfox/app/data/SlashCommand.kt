package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/**
 * A slash command: its name, description, optional argument hint, kind and
 * optional UI mode.
 */
@Serializable
data class SlashCommand(
    val name: String,
    val description: String = "",
    val hint: String? = null,
    val kind: String = "builtin",
    val ui: String? = null,
) {
    /**
     * Whether this command must open the terminal: always for `ui:"always"`,
     * and for `ui:"noargs"` only when [args] is blank.
     */
    fun opensTerminal(args: String): Boolean =
        ui == "always" || (ui == "noargs" && args.isBlank())
}
