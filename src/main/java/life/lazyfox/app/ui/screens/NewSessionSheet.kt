/*
 * Runs a stepped flow that gathers the choices for a new session on one host and then starts it.
 * NewSessionSheet keeps every choice in remembered MutableState objects and defines the step moves
 * (go, afterTerminal, pickProvider, pickShell, back). It passes those same state objects and
 * functions to NewSessionSheetContent, which draws the step that AnimatedContent hands it and
 * calls back into them. It also passes them to StartSessionAction, which reads their current
 * values only when tapped and forwards them to start. start calls Repo.startSession in the sheet's
 * coroutine scope and either closes the sheet and opens the session or reports the failure, with
 * starting marking the wait.
 */
package life.lazyfox.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.ModelInfo
import life.lazyfox.app.data.Provider
import life.lazyfox.app.ui.Nav
import life.lazyfox.app.ui.NewSessionArgs
import life.lazyfox.app.ui.components.Haptics
import life.lazyfox.app.ui.session.Attachments
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.shortPath
import life.lazyfox.app.ui.components.FilterPill
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.PrimaryButton
import life.lazyfox.app.ui.components.formatContext
import life.lazyfox.app.ui.session.AttachmentChips
import life.lazyfox.app.ui.theme.fox
import androidx.compose.runtime.remember
import life.lazyfox.app.ui.components.CircleIcon
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import life.lazyfox.app.data.FsListing
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.joinPath
import life.lazyfox.app.data.parentPath
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.ProviderAvatar
import life.lazyfox.app.ui.components.SkeletonRow
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.session.AttachSheet
import life.lazyfox.app.ui.theme.FoxType

/**
 * The new-session sheet: Provider → Terminal → Model → Folder → Final, or straight to the folder
 * for a plain shell. [args] may preselect a provider (a provider card), a folder (the Files tab) or
 * shell mode (the Terminal quick action).
 */
@Composable
fun NewSessionSheet(args: NewSessionArgs, onDismiss: () -> Unit) {
    // Host and info are looked up by the id in args on every recomposition, so either can be null
    // until the repository flows have emitted that host.
    val nav = LocalNav.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    val infos by Repo.hostInfo.collectAsStateWithLifecycle()
    val host = hosts.firstOrNull { it.id == args.hostId }
    val info = infos[args.hostId]

    // Each choice is a remembered state holder, so it survives recomposition; the holders
    // themselves are passed to the content and the start action, which read them when they need
    // to.
    val provider = remember { mutableStateOf<Provider?>(null) }
    val shell = remember { mutableStateOf(false) }
    // Skip-permissions toggle; pickProvider seeds it from the provider's skipDefault, and the
    // Final step's switch can change it afterwards.
    val skip = remember { mutableStateOf(false) }
    val model = remember { mutableStateOf<ModelInfo?>(null) }
    val terminal = remember { mutableStateOf<String?>(null) }
    // Direction of the last move: true for forward, false for back; only the slide animation reads
    // it.
    val forward = remember { mutableStateOf(true) }
    val step = remember { mutableStateOf(Step.Provider) }
    // Null means no folder has been chosen yet, which routes the flow through the Folder step; a
    // folder preset in args lets it go straight to Final.
    val cwd = remember { mutableStateOf(args.cwd) }
    // Seeded once from the info present at first composition, and not updated if info arrives
    // later; after that only the Run as pills change it.
    val user = remember { mutableStateOf(info?.user) }
    val visible = remember { mutableStateOf(false) }
    val prompt = remember { mutableStateOf("") }
    val attachSheet = remember { mutableStateOf(false) }
    val starting = remember { mutableStateOf(false) }
    // One Attachments instance per sheet. The Final step's chips, the attach sheet and start's
    // file list all read this same object.
    val attachments = remember { Attachments(args.hostId, null, scope) }

    // The provider's terminals that this host has; all of them when the host names none of those.
    val terminalsOf = { i: HostInfo?, p: Provider -> p.terminals.filter { i?.terminal(it) != null }.ifEmpty { p.terminals } }
    // forward is written before step so that, when the step change triggers the transition, the
    // transition spec reads the matching direction.
    fun go(s: Step, fwd: Boolean) {
        forward.value = fwd
        step.value = s
    }
    // A provider without models for this terminal skips the Model step.
    fun afterTerminal(p: Provider, t: String) {
        terminal.value = t
        // Drops a model chosen earlier that the new terminal does not offer, for example after
        // going back and switching terminals. The == true makes a null model count as nothing to
        // clear.
        if (model.value?.let { it !in p.modelsFor(t) } == true) model.value = null
        // With models, the next step is Model. Without them it is Folder while no folder is
        // chosen, otherwise Final.
        if (p.modelsFor(t).isNotEmpty()) go(Step.Model, true) else go(if (cwd.value == null) Step.Folder else Step.Final, true)
    }
    fun pickProvider(p: Provider) {
        haptics.tick()
        provider.value = p
        shell.value = false
        // Each pick resets shell mode and restores the provider's default skip setting, so picking
        // again after going back undoes an earlier toggle.
        skip.value = p.skipDefault
        val ts = terminalsOf(info, p)
        // More than one usable terminal asks the user. One goes straight on with it. None passes
        // an empty id, for which modelsFor decides whether Model is shown.
        if (ts.size > 1) go(Step.Terminal, true) else afterTerminal(p, ts.firstOrNull() ?: "")
    }
    fun pickShell() {
        haptics.tick()
        shell.value = true
        // Provider and model are cleared so the Final summary hides them. The chosen terminal
        // stays set, but start sends "shell" in its place.
        provider.value = null
        model.value = null
        go(if (cwd.value == null) Step.Folder else Step.Final, true)
    }
    // Back goes to the last step this path passed through; from the first one it closes the sheet.
    fun back() {
        val p = provider.value
        // Takes the steps before the current one in enum order and keeps the last one this path
        // uses. Terminal counts only with several terminals, and Model only when the terminal has
        // models. Provider and Folder always count, so from Final back always lands on Folder.
        // Example: at Model with one terminal, Terminal is skipped and back goes to Provider.
        val prev = Step.entries.take(step.value.ordinal).lastOrNull { s ->
            when (s) {
                Step.Terminal -> !shell.value && p != null && terminalsOf(info, p).size > 1
                Step.Model -> !shell.value && p != null && p.modelsFor(terminal.value ?: "").isNotEmpty()
                else -> true
            }
        }
        // On Provider no earlier step exists, so back closes the sheet instead.
        if (prev == null) onDismiss() else go(prev, false)
    }
    // The sheet opens past the steps its caller already chose: a plain shell, or a provider card's provider.
    LaunchedEffect(Unit) {
        if (args.shell) pickShell() else info?.provider(args.providerId)?.let { pickProvider(it) }
    }

    // Rebuilt on each recomposition, but it holds the state objects rather than their values, so a
    // tap always starts with the latest choices.
    val start = StartSessionAction(
        info, scope, cwd, starting, args, attachments, haptics, onDismiss, nav,
        terminal, provider, model, skip, shell, visible, user, prompt,
    )
    // The local step functions are passed as references, so the content moves the flow through the
    // same state this function owns.
    val content = NewSessionSheetContent(
        info, host, args, haptics, provider, shell, skip, model, terminal, forward, step, cwd, user,
        attachments, scope, onDismiss, nav, visible, prompt, attachSheet, starting,
        terminalsOf, ::go, ::afterTerminal, ::pickProvider, ::pickShell, start,
    )
    FoxSheet(onDismiss) {
        Row(
            Modifier.padding(start = 16.dp, end = 24.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is drawn only past the first step, so this header never calls back()
            // on Provider.
            if (step.value != Step.Provider) {
                CircleIcon(Icons.AutoMirrored.Rounded.ArrowBack, ::back, size = 36.dp, contentDescription = "Back")
                Spacer(Modifier.width(12.dp))
            }
            val title = when (step.value) {
                Step.Provider -> "New session"
                Step.Terminal -> "Pick a terminal"
                Step.Model -> "Pick a model"
                Step.Folder -> "Pick a folder"
                // The Final title alone depends on shell mode.
                Step.Final -> if (shell.value) "New shell" else "Ready to start"
            }
            Text(title, color = fox.text, style = FoxType.headline)
        }
        // Animates on the step value. dir is 1 going forward: new content slides in from a third
        // of its width to the right while the old slides out a third to the left. Going back
        // reverses both. Example: at a width of 900 px, forward enters at +300 and exits at -300.
        AnimatedContent(
            step.value,
            transitionSpec = {
                val dir = if (forward.value) 1 else -1
                (slideInHorizontally { it * dir / 3 } + fadeIn()) togetherWith
                    (slideOutHorizontally { -it * dir / 3 } + fadeOut())
            },
            label = "step",
        ) { s -> content(this, s) }
    }
    // Drawn outside the sheet and shown while the flag is set; its dismiss callback clears the
    // flag, which also serves as the Final step's attach button state.
    if (attachSheet.value) AttachSheet(attachments) { attachSheet.value = false }
}

/** The providers this host found, then a plain shell; skeletons while its info loads. */
@Composable
private fun ProviderStep(info: HostInfo?, online: Boolean, pickProvider: (Provider) -> Unit, pickShell: () -> Unit) {
    // A null host counts as offline here, so unknown host info with no live host shows the offline
    // state rather than skeletons.
    when {
        info == null && !online -> EmptyState(Icons.Rounded.CloudOff, "Device offline", "Its providers show once it is back")
        // Three placeholder rows stand in while the host is online but its info has not arrived.
        info == null -> repeat(3) { SkeletonRow() }
        else -> {
            for (p in info.providers) {
                // The title falls back to the id when the name is blank. The subtitle joins only
                // the non-blank parts of vendor and detail with a middle dot, so a blank detail
                // leaves just the vendor. Provider rows are never marked selected.
                Choice(
                    p.name.ifBlank { p.id },
                    listOf(p.vendor, p.detail).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                    { ProviderAvatar(p.id, p.name, vendor = p.vendor) },
                    false,
                ) { pickProvider(p) }
            }
            // The shell option always comes after the providers once info is present.
            Choice("Shell", "A plain terminal, no agent", { ProviderAvatar(null, "Shell", shell = true) }, false, pickShell)
        }
    }
}

/** One pickable row of a step; [icon] sits in a round disc unless it draws its own. */
@Composable
private fun Choice(title: String, subtitle: String, icon: @Composable () -> Unit, selected: Boolean, onClick: () -> Unit) {
    ListRow(
        title,
        Modifier.padding(horizontal = 8.dp),
        subtitle.ifBlank { null },
        {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(fox.surfaceHigh),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is drawn with the secondary text color as its local content color, so
                // icons without their own tint take that color.
                CompositionLocalProvider(LocalContentColor provides fox.textSecondary) { icon() }
            }
        },
        if (selected) { { Icon(Icons.Rounded.Check, contentDescription = null, tint = fox.accent) } } else null,
        onClick = onClick,
    )
}

/**
 * Browses the host's folders from [initial]: shortcuts to the home and the recent folders, the
 * parent and the subfolders; "Use this folder" picks the one shown. Hidden folders follow the
 * Files tab's setting.
 */
@Composable
private fun FolderStep(hostId: String, info: HostInfo?, initial: String, onPick: (String) -> Unit) {
    // Browsing stays local to this step. It starts at initial and, being remembered without a key,
    // is not reset by later changes to initial while shown; cwd changes only through onPick.
    var path by remember { mutableStateOf(initial) }
    var listing by remember { mutableStateOf<FsListing?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val showHidden by Prefs.showHidden.collectAsStateWithLifecycle()
    // Restarts whenever the folder or the hidden-files setting changes, cancelling a listing still
    // in flight.
    LaunchedEffect(path, showHidden) {
        // Cleared first so skeletons replace the previous folder's entries while the new one
        // loads.
        listing = null
        try {
            // error is cleared only on success, so after a failure the error text keeps showing
            // through later loads until one succeeds.
            listing = Repo.fsList(hostId, path, showHidden); error = null
        } catch (e: RelayException) {
            error = Repo.friendly(e.reason)
        }
    }
    // The host's home comes first, then its recent folders, with duplicates removed. The list is
    // computed once per host id, so folders added meanwhile do not appear until the host changes.
    val shortcuts = remember(hostId) { (listOfNotNull(info?.home) + Prefs.recentFolders(hostId)).distinct() }
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A pill shows as selected when it equals the folder being shown; its label is shortened
        // relative to home to at most 26.
        for (f in shortcuts) FilterPill(shortPath(f, info?.home, 26), f == path, { path = f })
    }
    Column(
        Modifier
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
    ) {
        ListRow(shortPath(path, info?.home, 32), Modifier.padding(horizontal = 8.dp), "Current folder", {
            IconDisc(Icons.Rounded.FolderOpen, tint = fox.accent)
        })
        val l = listing
        when {
            // An error takes precedence over both the skeletons and the listing.
            error != null -> Text(error ?: "", Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = fox.red, style = FoxType.label)
            l == null -> repeat(3) { SkeletonRow() }
            else -> {
                // The up row is hidden only at the root path "/".
                if (path != "/") {
                    ListRow("..", Modifier.padding(horizontal = 8.dp), "Up one folder", { IconDisc(Icons.Rounded.ArrowUpward) }) {
                        // The parent reported by the listing wins; parentPath of the current path
                        // is used only when the listing gives none.
                        path = l.parent ?: parentPath(path)
                    }
                }
                // Only directories are listed, ordered by lowercase name, so "b", "A", "c" show as
                // "A", "b", "c".
                for (e in l.entries.filter { it.dir }.sortedBy { it.name.lowercase() }) {
                    ListRow(e.name, Modifier.padding(horizontal = 8.dp), null, { IconDisc(Icons.Rounded.Folder) }) {
                        path = joinPath(path, e.name)
                    }
                }
            }
        }
    }
    // Picks the folder shown even when its listing failed or is still loading.
    PrimaryButton(
        "Use this folder",
        { onPick(path) },
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp),
        icon = Icons.Rounded.Check,
    )
}

/** A line of the Final step's summary; tapping it goes back to that step. */
@Composable
private fun SummaryRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // No horizontal padding is added here, unlike the other rows, because these rows sit inside
    // the Final step's padded card.
    ListRow(
        title,
        subtitle = subtitle.ifBlank { null },
        leading = { IconDisc(icon, tint = fox.accent, background = fox.surfaceTop) },
        trailing = { Icon(Icons.Rounded.Edit, contentDescription = null, tint = fox.textTertiary) },
        onClick = onClick,
    )
}

/** An on/off option of the Final step; a disabled one ignores taps. */
@Composable
private fun OptionRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    ListRow(
        title,
        Modifier.padding(horizontal = 8.dp),
        subtitle,
        { IconDisc(icon) },
        { Switch(checked, onChange, enabled = enabled) },
        onClick = if (enabled) { { onChange(!checked) } } else null,
    )
}

/**
 * Starts the session at the host with what the steps chose. On success the folder joins the
 * recent folders and the new session opens; a failure shows its reason and keeps the sheet.
 */
private fun start(
    info: HostInfo?, scope: CoroutineScope, cwd: MutableState<String?>, starting: MutableState<Boolean>,
    args: NewSessionArgs, attachments: Attachments, haptics: Haptics, onDismiss: () -> Unit, nav: Nav,
    terminal: MutableState<String?>, provider: MutableState<Provider?>, model: MutableState<ModelInfo?>,
    skip: MutableState<Boolean>, shell: MutableState<Boolean>, visible: MutableState<Boolean>,
    user: MutableState<String?>, prompt: MutableState<String>,
) {
    // The folder falls back to the host's home, then to "/", when none was chosen.
    val folder = cwd.value ?: info?.home ?: "/"
    // Set before launching so the button reflects the wait at once; the finally block clears it
    // whatever the coroutine's outcome.
    starting.value = true
    scope.launch {
        try {
            // In shell mode the terminal sent is "shell", and the provider, model, prompt and
            // files are dropped and skip is forced off. The prompt is trimmed and sent only if
            // something remains: "  hi " becomes "hi", and "   " sends null.
            val s = Repo.startSession(
                args.hostId,
                if (shell.value) "shell" else terminal.value ?: "",
                folder,
                provider = provider.value?.id.takeIf { !shell.value },
                model = model.value?.id.takeIf { !shell.value },
                user = user.value,
                skipPermissions = skip.value && !shell.value,
                // Only a machine with a desktop session can show it.
                visible = visible.value && info?.display == true,
                shell = shell.value,
                prompt = prompt.value.trim().takeIf { it.isNotEmpty() && !shell.value },
                files = if (shell.value) emptyList() else attachments.paths,
            )
            // Only after a successful start is the folder recorded as recent. The sheet closes
            // before navigation, and the session opens in terminal view when the result is not a
            // chat session.
            haptics.confirm()
            Prefs.addRecentFolder(args.hostId, folder)
            onDismiss()
            nav.openSession(args.hostId, s.id, terminal = !s.chat)
        } catch (e: RelayException) {
            haptics.reject()
            Repo.say(Repo.friendly(e.reason))
        } finally {
            starting.value = false
        }
    }
}

/**
 * Declaration order is the flow order; back() walks Step.entries by ordinal, so reordering the
 * entries changes where back goes.
 */
private enum class Step { Provider, Terminal, Model, Folder, Final }

/**
 * Content of the new-session sheet for the current step:
 * Provider → Terminal → Model → Folder → Final.
 */
private class NewSessionSheetContent(
    private val info: HostInfo?,
    private val host: Host?,
    private val args: NewSessionArgs,
    private val haptics: Haptics,
    private val provider: MutableState<Provider?>,
    private val shell: MutableState<Boolean>,
    private val skip: MutableState<Boolean>,
    private val model: MutableState<ModelInfo?>,
    private val terminal: MutableState<String?>,
    private val forward: MutableState<Boolean>,
    private val step: MutableState<Step>,
    private val cwd: MutableState<String?>,
    private val user: MutableState<String?>,
    private val attachments: Attachments,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val nav: Nav,
    private val visible: MutableState<Boolean>,
    private val prompt: MutableState<String>,
    private val attachSheet: MutableState<Boolean>,
    private val starting: MutableState<Boolean>,
    private val terminalsOf: (HostInfo?, Provider) -> List<String>,
    private val go: (Step, Boolean) -> Unit,
    private val afterTerminal: (Provider, String) -> Unit,
    private val pickProvider: (Provider) -> Unit,
    private val pickShell: () -> Unit,
    private val start: () -> Unit,
) {
    /**
     * Draws the step passed in as s rather than reading step, so each animated frame
     * renders its own step.
     */
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        s: Step,
    ) {
        Column(Modifier.fillMaxWidth()) {
            when (s) {
                Step.Provider -> {
                    // Online is false when the host is missing, which makes ProviderStep show the
                    // offline state if info is also null.
                    ProviderStep(info, host != null && host.online, pickProvider, pickShell)
                }

                Step.Terminal -> {
                    val p = provider.value
                    if (p != null) {
                        for (t in terminalsOf(info, p)) {
                            val ti = info?.terminal(t)
                            // Two known terminal ids get fixed titles. Any other uses the host's
                            // name for the terminal, or the raw id when the host does not list it.
                            val title = when (t) {
                                "claude" -> "Claude terminal"
                                "mimo" -> "MiMo terminal"
                                else -> ti?.name ?: t
                            }
                            // Joins the host's terminal name, "v" plus a non-blank version, and a
                            // view-only note when the terminal is not a chat one. Example: name
                            // "X", version "1.2", not chat gives "X · v1.2 · terminal view only".
                            val subtitle = listOfNotNull(
                                ti?.name,
                                ti?.version?.takeIf { it.isNotBlank() }?.let { "v$it" },
                                if (ti != null && !ti.chat) "terminal view only" else null,
                            ).joinToString(" \u00b7 ")
                            // The current terminal shows as selected when the user comes back to
                            // this step.
                            Choice(
                                title,
                                subtitle,
                                { Icon(Icons.Rounded.Terminal, contentDescription = null) },
                                terminal.value == t,
                            ) {
                                haptics.tick()
                                // afterTerminal may clear a model the new terminal lacks before it
                                // moves on.
                                afterTerminal(p, t)
                            }
                        }
                    }
                }

                Step.Model -> {
                    val p = provider.value
                    if (p != null) {
                        Column(
                            Modifier
                                .heightIn(max = 460.dp)
                                .verticalScroll(rememberScrollState())
                        ) {
                            // A missing terminal is looked up as the empty id, matching what
                            // back() checks.
                            val models = p.modelsFor(terminal.value ?: "")
                            for (m in models) {
                                // Lists the media each model accepts. Image and PDF give "image,
                                // PDF"; none gives "text only".
                                val caps = listOfNotNull(
                                    if (m.caps.image) "image" else null,
                                    if (m.caps.pdf) "PDF" else null,
                                    if (m.caps.audio) "audio" else null,
                                    if (m.caps.video) "video" else null,
                                ).joinToString(", ").ifBlank { "text only" }
                                // The context part is left out when the size is zero or less, and
                                // the id appears only when a label repeats.
                                val subtitle = listOfNotNull(
                                    // The id only tells apart models that share a label.
                                    if (models.count { it.label == m.label } > 1) m.id else null,
                                    m.context.takeIf { it > 0L }?.let { "${formatContext(it)} context" },
                                    caps,
                                ).joinToString(" \u00b7 ")
                                Choice(
                                    m.label,
                                    subtitle,
                                    { Icon(Icons.Rounded.AutoAwesome, contentDescription = m.label) },
                                    model.value?.id == m.id,
                                ) {
                                    haptics.tick()
                                    model.value = m
                                    // After a model the flow goes to Folder only while no folder
                                    // is chosen.
                                    go(if (cwd.value == null) Step.Folder else Step.Final, true)
                                }
                            }
                        }
                    }
                }

                Step.Folder -> {
                    // Starts at the chosen folder. Failing that, it uses the selected user's home,
                    // then the host's home, then "/". Example: no folder yet and user "b" with
                    // home "/home/b" starts at "/home/b".
                    val initial = cwd.value
                        ?: info?.users?.firstOrNull { it.name == user.value }?.home
                        ?: info?.home
                        ?: "/"
                    FolderStep(args.hostId, info, initial) { picked ->
                        haptics.tick()
                        cwd.value = picked
                        // Once cwd is set, later model picks go straight to Final; tapping the
                        // folder summary row is the way back here.
                        go(Step.Final, true)
                    }
                }

                Step.Final -> {
                    Column(
                        Modifier
                            .heightIn(max = 620.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        Column(
                            Modifier
                                .padding(horizontal = 16.dp)
                                .clip(RoundedCornerShape(22.dp))
                                .background(fox.surfaceHigh)
                        ) {
                            // A plain shell has no provider or terminal to summarize.
                            if (!shell.value) {
                                // Joins the provider name with the model label, leaving out a
                                // label of "Default", and falls back to "Provider" when both are
                                // missing. Example: provider "P" with model "Default" shows just
                                // "P".
                                val providerLine = listOfNotNull(
                                    provider.value?.name,
                                    model.value?.label?.takeIf { it != "Default" },
                                ).joinToString(" \u00b7 ").ifBlank { "Provider" }
                                // Prefers the host's display name for the terminal, then its raw
                                // id, then empty text.
                                val terminalName = info?.terminal(terminal.value ?: "")?.name
                                    ?: terminal.value
                                    ?: ""
                                SummaryRow(Icons.Rounded.Terminal, providerLine, terminalName) {
                                    // Going back to Provider keeps the earlier choices; picking a
                                    // provider again resets shell and skip and moves forward from
                                    // there.
                                    go(Step.Provider, false)
                                }
                            }
                            SummaryRow(
                                Icons.Rounded.Folder,
                                shortPath(cwd.value ?: info?.home ?: "/", info?.home, 26),
                                "Working folder",
                            ) {
                                go(Step.Folder, false)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        if (!shell.value) {
                            // Hidden for a shell, and start also forces skip off in that case.
                            OptionRow(
                                Icons.Rounded.Shield,
                                "Skip permissions",
                                if (skip.value) "Tools run without asking you" else "You approve each tool request",
                                skip.value,
                            ) { skip.value = it }
                        }
                        // Whether a desktop session is available comes from the host info; without
                        // info the option is off.
                        val display = info != null && info.display
                        val displayLine = if (display) {
                            "Open it in a window on ${host?.name ?: "the machine"} too"
                        } else {
                            "No desktop session on ${host?.name ?: "that machine"} right now"
                        }
                        // The checked state is visible && display. Without a desktop
                        // session the row shows off and is disabled, but the stored choice stays,
                        // so it returns if the display becomes available.
                        OptionRow(
                            Icons.Rounded.DesktopWindows,
                            "Show on device screen",
                            displayLine,
                            visible.value && display,
                            display,
                        ) { visible.value = it }
                        // The Run as chooser appears only when the host reports more than one
                        // user.
                        val users = info?.users ?: emptyList()
                        if (users.size > 1) {
                            ListRow(
                                "Run as",
                                Modifier.padding(horizontal = 8.dp),
                                null,
                                { Icon(Icons.Rounded.Person, contentDescription = null) },
                            )
                            Row(
                                Modifier
                                    .horizontalScroll(rememberScrollState())
                                    .padding(start = 82.dp, end = 16.dp, bottom = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                for (u in users) {
                                    FilterPill(
                                        u.name,
                                        u.name == user.value,
                                        {
                                            // Follow the new user's home unless a folder was picked by hand.
                                            val prevHome = users.firstOrNull { it.name == user.value }?.home
                                            // Example: user "a" with home "/home/a", cwd
                                            // "/home/a", then tapping "b" with home "/home/b"
                                            // moves cwd to "/home/b". A folder like "/srv" picked
                                            // by hand stays. A blank home for the new user keeps
                                            // cwd as it is.
                                            if (cwd.value == null || cwd.value == prevHome) {
                                                cwd.value = u.home.ifBlank { cwd.value }
                                            }
                                            // Written last because prevHome above must be read
                                            // from the previous user.
                                            user.value = u.name
                                        },
                                        Modifier
                                            .clip(CircleShape)
                                            .background(fox.surfaceHigh),
                                    )
                                }
                            }
                        }
                        if (!shell.value) {
                            Spacer(Modifier.height(6.dp))
                            FoxField(
                                prompt.value,
                                { prompt.value = it },
                                "First message (optional)",
                                Modifier.padding(horizontal = 16.dp),
                                false,
                            ) {
                                // The attach button only raises the flag; NewSessionSheet draws
                                // the attach sheet itself.
                                AttachIconContent(attachSheet)
                            }
                            AttachmentChips(
                                attachments,
                                Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // Enabled only when the host is known and online and no attachment is
                        // still uploading; starting is passed as the next argument.
                        PrimaryButton(
                            if (shell.value) "Open shell" else "Start session",
                            start,
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            host != null && host.online && !attachments.uploading,
                            starting.value,
                            Icons.AutoMirrored.Rounded.ArrowForward,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A function object for the start button. It keeps the state holders and reads their values only
 * when invoked, by forwarding them all to start.
 */
private class StartSessionAction(
    private val info: HostInfo?,
    private val scope: CoroutineScope,
    private val cwd: MutableState<String?>,
    private val starting: MutableState<Boolean>,
    private val args: NewSessionArgs,
    private val attachments: Attachments,
    private val haptics: Haptics,
    private val onDismiss: () -> Unit,
    private val nav: Nav,
    private val terminal: MutableState<String?>,
    private val provider: MutableState<Provider?>,
    private val model: MutableState<ModelInfo?>,
    private val skip: MutableState<Boolean>,
    private val shell: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val user: MutableState<String?>,
    private val prompt: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed positionally in start's parameter order, so both lists must change
        // together.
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

@Composable
private fun AttachIconContent(attachSheet: MutableState<Boolean>) {
    // The remembered click lambda keeps its identity across recompositions. It captures the first
    // state passed, which is the sheet's one remembered holder.
    CircleIcon(
        Icons.Rounded.AttachFile,
        remember { { attachSheet.value = true } },
        size = 34.dp,
        background = fox.surfaceTop,
        contentDescription = "Attach"
    )
}
