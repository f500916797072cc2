package life.lazyfox.app.ui.screens

import androidx.compose.runtime.Composer
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.ui.files.FileActions

/**
 * Re-runs the entry content with the captured arguments when its composition scope restarts.
 */
internal class EntryContentLambda(
    private val entry: FsEntry,
    private val host: Host,
    private val actions: FileActions,
    private val file: HostFile,
    private val firstAction: Function0<Unit>,
    private val secondAction: Function0<Unit>,
    private val thirdAction: Function0<Unit>,
    private val fourthAction: Function0<Unit>,
    private val fifthAction: Function0<Unit>,
    private val sixthAction: Function0<Unit>,
    private val seventhAction: Function0<Unit>,
    private val eighthAction: Function0<Unit>,
    private val ninthAction: Function0<Unit>,
    private val tenthAction: Function0<Unit>,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * Restarts replay the captured arguments unchanged, including changed and defaults. Only the
     * composer and the Int come from the caller. Each is cast to the type filesScreenContent
     * expects, so a null or wrongly typed second argument fails here.
     */
    override operator fun invoke(
        p1: Any?,
        p2: Any?
    ): Any = filesScreenContent(
        entry,
        host,
        actions,
        file,
        firstAction,
        secondAction,
        thirdAction,
        fourthAction,
        fifthAction,
        sixthAction,
        seventhAction,
        eighthAction,
        ninthAction,
        tenthAction,
        changed,
        defaults,
        p1 as Composer?,
        p2 as Int
    )
}
