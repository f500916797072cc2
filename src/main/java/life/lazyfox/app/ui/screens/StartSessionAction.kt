package life.lazyfox.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.ModelInfo
import life.lazyfox.app.data.Provider
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.NewSessionArgs
import life.lazyfox.app.ui.components.Haptics
import life.lazyfox.app.ui.session.Attachments

/**
 * Bundles everything start needs into one no-argument action, so a click handler can hold a single
 * object.
 */
private class StartSessionAction(
    private val info: HostInfo,
    private val scope: CoroutineScope,
    private val cwd: MutableState<String>,
    private val starting: MutableState<Boolean>,
    private val args: NewSessionArgs,
    private val attachments: Attachments,
    private val haptics: Haptics,
    private val onDismiss: () -> Unit,
    private val nav: Nav,
    private val terminal: MutableState<String>,
    private val provider: MutableState<Provider?>,
    private val model: MutableState<ModelInfo?>,
    private val skip: MutableState<Boolean>,
    private val shell: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val user: MutableState<String>,
    private val prompt: MutableState<String>
) : () -> Unit {
    /**
     * The state holders are passed, not their values, so start sees the values at the time of the
     * click rather than when this action was built.
     */
    override fun invoke() {
        start(
            info,
            scope,
            cwd,
            starting,
            args,
            attachments,
            haptics,
            onDismiss,
            nav,
            terminal,
            provider,
            model,
            skip,
            shell,
            visible,
            user,
            prompt
        )
    }
}
