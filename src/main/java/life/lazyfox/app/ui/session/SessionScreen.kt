/*
 * Draws one session's screen: a top bar, an "ended" banner when the session has exited, and a body
 * that is either the terminal pane or the chat, plus the action, rename and remove sheets. The
 * screen reads sessions, hosts and host info from Repo's flows, finds this session by host and id,
 * and keeps one ChatStore for as long as it stays on screen. ChatPane turns the store's flows into
 * a scrolling list with a Composer below it, and ChatItem draws each item by its kind. The
 * permission, question and plan cards send their answers through Repo.act, and a local flag
 * disables their buttons until the call returns.
 */
package life.lazyfox.app.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import life.lazyfox.app.data.ChatStore
import life.lazyfox.app.data.Item
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Session
import life.lazyfox.app.data.SlashCommand
import life.lazyfox.app.service.Notifier
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.ConfirmSheet
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.Haptics
import life.lazyfox.app.ui.components.PromptSheet
import life.lazyfox.app.ui.components.SessionAvatar
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.components.statusLabel
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * One session: its chat (history, live items, cards and the composer) or its terminal. Sessions
 * that are not chats (`Session.chat == false`) show only the terminal.
 */
@Composable
fun SessionScreen(hostId: String, sessionId: String, terminal: Boolean = false) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val sessions by Repo.sessions.collectAsStateWithLifecycle()
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    val infos by Repo.hostInfo.collectAsStateWithLifecycle()
    // This is null until the sessions map holds this id, and again after removal; the avatar, the
    // switch, the banner, the menu and the rename sheet all check for it, while the chat pane is
    // still shown.
    val session = sessions[hostId]?.firstOrNull { it.id == sessionId }
    val host = hosts.firstOrNull { it.id == hostId }
    // Held (and opened by Repo.chat) once per screen; SessionDisposable releases it on leaving.
    val store = remember { Repo.chat(hostId, sessionId) }
    SessionDisposable(hostId, sessionId, store)
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        Repo.visibleSession = hostId to sessionId
        // The chat is on screen, so its "finished" notice is no longer news.
        Notifier.cancelFor(sessionId)
    }
    // Saveable, so the chat/terminal choice survives configuration changes; the terminal argument
    // only sets where it starts.
    var showTerm by rememberSaveable { mutableStateOf(terminal) }
    // The three sheet flags use plain remember and are reset when the screen is recreated.
    var menu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    // Only an explicit `chat == false` makes this false; a session that is not loaded yet counts
    // as a chat, so the chat pane is shown at first.
    val chat = session?.chat != false

    // The background is applied before the insets, so it also fills behind the system bars;
    // imePadding lifts the composer above the keyboard.
    Column(Modifier.fillMaxSize().background(fox.bg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        // Top bar: back, avatar, title, status and host, then the chat/terminal switch and the menu.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIcon(Icons.AutoMirrored.Rounded.ArrowBack, { nav.back() }, contentDescription = "Back")
            Spacer(Modifier.width(10.dp))
            if (session != null) SessionAvatar(session, infos[hostId], size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(session?.displayTitle ?: "Session", color = fox.text, style = FoxType.section, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The status label and the host name are joined, and missing ones are dropped:
                // with both it reads "<status> · <host>", with one it is that one alone, and with
                // neither it is empty.
                val sub = listOfNotNull(session?.let { statusLabel(it.status) }, host?.name).joinToString(" · ")
                Text(sub, color = fox.textSecondary, style = FoxType.caption, maxLines = 1)
            }
            // The switch appears only for loaded chat sessions, and the icon shows the view it
            // switches to.
            if (chat && session != null) {
                CircleIcon(
                    if (showTerm) Icons.Rounded.ChatBubbleOutline else Icons.Rounded.Terminal, { showTerm = !showTerm },
                    contentDescription = if (showTerm) "Chat" else "Terminal",
                )
                Spacer(Modifier.width(8.dp))
            }
            CircleIcon(Icons.Rounded.MoreVert, { menu = true }, contentDescription = "Actions")
        }
        if (session != null && session.status == "exited") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp))
                    .background(fox.surfaceHigh).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Session ended", color = fox.textSecondary, style = FoxType.label, modifier = Modifier.weight(1f))
                // resumeSession returns the click handler, so it is passed here as it is; the menu
                // below calls it at once with ().
                if (session.resumable) SmallPill("Resume", resumeSession(scope, hostId, sessionId), filled = true, icon = Icons.Rounded.PlayArrow)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The terminal needs a loaded session. `online == true` treats an unknown host as
            // offline.
            if (session != null && (showTerm || !chat)) {
                TerminalPane(hostId, session, host?.online == true)
            } else {
                // The lambda lets the composer switch to the terminal for slash commands that need
                // it.
                ChatPane(hostId, sessionId, store, session) { showTerm = true }
            }
        }
    }

    if (menu && session != null) FoxSheet({ menu = false }, session.displayTitle) {
        SheetAction(Icons.Rounded.Edit, "Rename", { menu = false; renaming = true })
        SheetAction(
            if (session.visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            if (session.visible) "Hide from the computer's screen" else "Show on the computer's screen",
            { menu = false; toggleVisibilityAndAnnounce(scope, hostId, sessionId, session, host) },
        )
        // A live session offers End; any other session offers Resume only if it is resumable, so
        // an exited session that cannot be resumed gets neither.
        if (session.live) {
            SheetAction(Icons.Rounded.PowerSettingsNew, "End session", { menu = false; killSession(scope, hostId, sessionId)() }, tint = fox.red)
        } else if (session.resumable) {
            SheetAction(Icons.Rounded.PlayArrow, "Resume", { menu = false; resumeSession(scope, hostId, sessionId)() })
        }
        SheetAction(Icons.Rounded.Delete, "Remove", { menu = false; removing = true }, tint = fox.red)
        Spacer(Modifier.size(12.dp))
    }
    // Blank names are ignored and others are trimmed before renaming.
    if (renaming && session != null) PromptSheet(
        "Rename session", session.title, "Name", "Rename",
        onConfirm = { if (it.isNotBlank()) renameSession(scope, hostId, sessionId, it.trim())() },
        onDismiss = { renaming = false },
    )
    // This does not check that the session is loaded, so Remove still works while the session is
    // missing from the list.
    if (removing) ConfirmSheet(
        "Remove session?", "Its chat and history are deleted on the computer.", "Remove",
        onConfirm = removeSessionAndBack(scope, hostId, sessionId, nav),
        onDismiss = { removing = false },
        destructive = true,
    )
}

/** The chat: earlier history on demand, the items, and the composer. */
@Composable
private fun ChatPane(hostId: String, sessionId: String, store: ChatStore, session: Session?, openTerminal: () -> Unit) {
    val scope = rememberCoroutineScope()
    val h = rememberHaptics()
    val items by store.items.collectAsStateWithLifecycle()
    val loading by store.loading.collectAsStateWithLifecycle()
    val error by store.error.collectAsStateWithLifecycle()
    val hasEarlier by store.hasEarlier.collectAsStateWithLifecycle()
    val loadingEarlier by store.loadingEarlier.collectAsStateWithLifecycle()
    val turnActive by store.turnActive.collectAsStateWithLifecycle()
    val list = rememberLazyListState()
    // Follows the newest item and the growth of streaming text.
    LaunchedEffect(items.size, items.lastOrNull()?.text?.length) {
        // The effect runs again when the item count or the last item's text length changes. The
        // index items.size is the trailing "end" spacer when there is no "earlier" row. For
        // example, with 3 items, index 3 is the spacer; with the "earlier" row shown, index 3 is
        // the last item instead.
        if (items.isNotEmpty()) list.scrollToItem(items.size)
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The order matters: the spinner and the error only replace an empty list, so a reload
            // or a later error leaves the items that are already loaded on screen.
            when {
                loading && items.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp), color = fox.textSecondary, strokeWidth = 2.dp)
                error != null && items.isEmpty() -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // `error` is a delegated property and cannot be smart-cast, which is why the
                    // elvis operator is needed even after the null check.
                    Text(Repo.friendly(error ?: ""), color = fox.textSecondary, style = FoxType.body)
                    Spacer(Modifier.size(10.dp))
                    // Retrying calls store.open() again on this pane's scope.
                    SmallPill("Try again", { scope.launch { store.open() } })
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = list,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    // These fixed keys share LazyColumn's key space with item ids, and all keys in
                    // a LazyColumn must be unique.
                    if (hasEarlier) item(key = "earlier") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            if (loadingEarlier) CircularProgressIndicator(Modifier.size(20.dp), color = fox.textSecondary, strokeWidth = 2.dp)
                            else SmallPill("Load earlier", { scope.launch { store.loadEarlier() } })
                        }
                    }
                    // Keying rows by id keeps each row's remembered state, such as an open tool
                    // row or an ask card's picks, tied to its item as items are added.
                    items(items, key = { it.id }) { ChatItem(it, hostId, sessionId, h) }
                    // Trailing spacer, the target of the follow scroll above.
                    item(key = "end") { Spacer(Modifier.size(1.dp)) }
                }
            }
        }
        // The composer is hidden only when the session is known and not live; while the session is
        // null it is shown.
        if (session?.live != false) Composer(hostId, sessionId, turnActive, openTerminal)
    }
}

/** Text field, attachments and slash commands; the send button turns into Stop while a turn runs. */
@Composable
private fun Composer(hostId: String, sessionId: String, turnActive: Boolean, openTerminal: () -> Unit) {
    val scope = rememberCoroutineScope()
    val h = rememberHaptics()
    // Remembered once per composer, so attachments stay pending across recompositions and are
    // emptied only after a successful send.
    val attachments = remember { Attachments(hostId, sessionId, scope) }
    var text by rememberSaveable { mutableStateOf("") }
    var attaching by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // null means the list has not been fetched; a non-null list, even an empty one, means it has.
    var commands by remember { mutableStateOf<List<SlashCommand>?>(null) }
    // True for "/" or "/rev", false for "hello" and for "/review main" once a space is typed.
    val slash = text.startsWith("/") && !text.contains(' ')
    // The host's list is asked for once, the first time a slash is typed.
    LaunchedEffect(slash) {
        // The effect runs each time `slash` flips, but it fetches only while commands is still
        // null.
        if (slash && commands == null) Repo.act { commands = Repo.slashCommands(hostId, sessionId) }
    }
    fun send() {
        val body = text.trim()
        // An empty message is allowed when files are attached.
        if (body.isEmpty() && attachments.paths.isEmpty()) return
        // The command name is the text between "/" and the first space: "/review main" looks up
        // "review". A command matches only after the list has loaded.
        val cmd = if (body.startsWith("/")) commands?.firstOrNull { it.name == body.drop(1).substringBefore(' ') } else null
        // A command that needs the terminal runs there, not through the chat.
        if (cmd != null && cmd.opensTerminal(body.substringAfter(' ', ""))) { openTerminal(); return }
        h.tap()
        sending = true
        // The paths are read before Repo.act runs, so the send uses the attachments present at the
        // moment of the tap.
        val files = attachments.paths
        Repo.act {
            try {
                Repo.send(hostId, sessionId, body, files)
                // The text and the attachments are cleared only if Repo.send returns normally. If
                // it throws, the finally block still re-enables Send and the draft stays in the
                // field.
                text = ""
                attachments.clear()
            } finally {
                sending = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().background(fox.surface).padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Suggestions match by prefix on what follows the slash, at most 6 are shown, and none
        // appear while the list is still loading.
        if (slash) commands.orEmpty().filter { it.name.startsWith(text.drop(1)) }.take(6).forEach { c ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).bounceClick { text = "/${c.name} " }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text("/${c.name}" + (c.hint?.let { " $it" } ?: ""), color = fox.text, style = FoxType.labelBold)
                if (c.description.isNotBlank()) Text(c.description, color = fox.textSecondary, style = FoxType.caption)
            }
        }
        AttachmentChips(attachments, Modifier.padding(bottom = 8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleIcon(Icons.Rounded.Add, { attaching = true }, contentDescription = "Attach")
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) { FoxField(text, { text = it }, "Message", singleLine = false) }
            Spacer(Modifier.width(8.dp))
            // Stop replaces Send only while a turn runs and the field is blank; once any text is
            // typed, Send comes back, so a message can be sent during a turn.
            if (turnActive && text.isBlank()) {
                CircleIcon(Icons.Rounded.Stop, interrupt(scope, hostId, sessionId), background = fox.red, contentDescription = "Interrupt")
            } else {
                CircleIcon(
                    Icons.AutoMirrored.Rounded.Send, { send() }, background = fox.primary, tint = fox.onPrimary,
                    enabled = !sending && !attachments.uploading, contentDescription = "Send",
                )
            }
        }
    }
    if (attaching) AttachSheet(attachments) { attaching = false }
}

/** One chat item, drawn by its kind. */
@Composable
private fun ChatItem(item: Item, hostId: String, sessionId: String, h: Haptics) {
    // Kinds not listed here are drawn as Markdown, and are skipped when their text is blank.
    when (item.kind) {
        "user" -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            Column(
                Modifier.clip(RoundedCornerShape(18.dp)).background(fox.surfaceHigh).padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                if (item.text.isNotBlank()) Text(item.text, color = fox.text, style = FoxType.body)
                item.files.forEach { Text("📎 ${it.name}", color = fox.textSecondary, style = FoxType.caption) }
            }
        }
        "tool" -> ToolRow(item)
        "notice" -> Text(
            item.text, style = FoxType.caption,
            color = when (item.level) { "error" -> fox.red; "warn", "warning" -> fox.amber; else -> fox.textSecondary },
        )
        "perm" -> Card {
            Text(item.title.ifBlank { item.tool }, color = fox.text, style = FoxType.labelBold)
            // If the input is an object with a primitive "command", only that string is shown:
            // {"command":"ls -la"} shows ls -la. Any other input, such as {"path":"a"}, is shown
            // as its whole JSON text.
            val cmd = (item.input as? JsonObject)?.get("command")
            if (item.input != null) CodeBlock("", (cmd as? JsonPrimitive)?.content ?: item.input.toString())
            if (item.needsAnswer) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                var sending by remember { mutableStateOf(false) }
                // Settled by the host's re-sent item; the flag only stops double taps.
                SmallPill("Approve", { h.confirm(); sending = true; Repo.act { try { Repo.answerPermission(hostId, sessionId, item.id, true) } finally { sending = false } } }, Modifier.weight(1f), filled = true, enabled = !sending)
                SmallPill("Deny", { h.reject(); sending = true; Repo.act { try { Repo.answerPermission(hostId, sessionId, item.id, false) } finally { sending = false } } }, Modifier.weight(1f), enabled = !sending)
            } else Text(item.state.replaceFirstChar { it.uppercase() }, color = fox.textSecondary, style = FoxType.caption)
        }
        "ask" -> AskCard(item, hostId, sessionId, h)
        "plan" -> PlanCard(item, hostId, sessionId, h)
        else -> if (item.text.isNotBlank()) Markdown(item.text)
    }
}

/**
 * The shared container for the permission, question and plan cards, with 8dp between its children.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(fox.surface).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

/** A tool call: its title and state; tapping shows its output. */
@Composable
private fun ToolRow(item: Item) {
    // Plain remember, so the expanded state is lost when the row leaves the lazy list's
    // composition.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(fox.surface).bounceClick { open = !open }.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Build, null, Modifier.size(16.dp), tint = fox.textSecondary)
            Spacer(Modifier.width(8.dp))
            Text(item.title.ifBlank { item.tool }, color = fox.text, style = FoxType.label, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(item.state, color = fox.textSecondary, style = FoxType.caption)
        }
        // A tool with blank output toggles the flag, but nothing visible changes.
        if (open && item.output.isNotBlank()) CodeBlock("", item.output, Modifier.padding(top = 8.dp))
    }
}

/** A question card: options per question (one or several), an "Other" answer, and Submit. */
@Composable
private fun AskCard(item: Item, hostId: String, sessionId: String, h: Haptics) {
    // One Pick per question, created on the first composition for this item id; a re-sent item
    // with the same id keeps the user's picks.
    val picks = remember(item.id) { mutableStateListOf<Pick>().apply { repeat(item.questions.size) { add(Pick()) } } }
    // A MutableState object, not a delegate, so the non-composable submit can read and set it.
    val sending = remember(item.id) { mutableStateOf(false) }
    Card {
        item.questions.forEachIndexed { i, q ->
            if (q.header.isNotBlank()) Text(q.header, color = fox.textSecondary, style = FoxType.micro)
            Text(q.question, color = fox.text, style = FoxType.bodyMedium)
            // An answered card shows the recorded answer instead of the options;
            // return@forEachIndexed moves on to the next question.
            if (!item.needsAnswer) {
                Text(item.answerTo(q.question), color = fox.accent, style = FoxType.label)
                return@forEachIndexed
            }
            val pick = picks[i]
            q.options.forEach { o ->
                val on = o.label in pick.chosen
                SmallPill(o.label, {
                    h.tick()
                    // Single-select replaces the choice and closes "Other"; tapping the chosen
                    // option again keeps it chosen. Multi-select toggles the label and keeps
                    // "Other": {A} with a tap on A gives {}, and with a tap on B gives {A, B}.
                    picks[i] = pick.copy(
                        chosen = if (q.multi) (if (on) pick.chosen - o.label else pick.chosen + o.label) else setOf(o.label),
                        other = if (q.multi) pick.other else false,
                    )
                }, Modifier.fillMaxWidth(), filled = on)
            }
            if (pick.other) {
                val focus = remember { FocusRequester() }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // The field copies from picks[i], not from the captured `pick`, so every
                        // keystroke builds on the latest state.
                        FoxField(pick.text, { picks[i] = picks[i].copy(text = it) }, "Your answer", Modifier.focusRequester(focus))
                    }
                    Spacer(Modifier.width(8.dp))
                    AskCardCancelIcon(picks, i, pick)
                }
                // Focus is requested once, when the "Other" field first appears.
                LaunchedEffect(Unit) { askCardRequestFocus(focus) }
            } else {
                // Opening "Other" clears the options in single-select, so the typed text becomes
                // the only answer; multi-select keeps them.
                SmallPill("Other…", { picks[i] = pick.copy(other = true, chosen = if (q.multi) pick.chosen else emptySet()) }, Modifier.fillMaxWidth())
            }
        }
        // Submit appears only while the item still waits for an answer, and it stays disabled
        // while a submission is in flight.
        if (item.needsAnswer) SmallPill(
            "Submit", askCardSubmitAction(item, h, sending, picks, hostId, sessionId), Modifier.fillMaxWidth(),
            filled = true, enabled = !sending.value,
        )
    }
}

/** One question's answer on an ask card: the chosen option labels, and the "Other" field (open, text). */
data class Pick(val chosen: Set<String> = emptySet(), val other: Boolean = false, val text: String = "")

/** Sends the ask card's answers: a string per question, or a list for a multi-select one. */
internal fun submit(item: Item, h: Haptics, sending: MutableState<Boolean>, picks: SnapshotStateList<Pick>, hostId: String, sessionId: String) {
    /**
     * This guard also stops a second submission that arrives before the disabled button has
     * recomposed.
     */
    if (sending.value) return
    /**
     * Answers are keyed by question text, so if two questions share a text, only the last one's
     * answer is kept.
     */
    val answers = JsonObject(item.questions.withIndex().associate { (i, q) ->
        val p = picks.getOrElse(i) { Pick() }
        // The chosen labels come first, in the order they were picked, and the "Other" text is
        // added only if "Other" is open and the text is not blank after trimming.
        val all = p.chosen.toList() + listOfNotNull(p.text.trim().takeIf { p.other && it.isNotEmpty() })
        // For example, multi-select {A} plus Other "x" sends ["A","x"]; single-select with only
        // Other "x" sends "x"; with nothing picked it sends "".
        q.question to if (q.multi) JsonArray(all.map { JsonPrimitive(it) }) else JsonPrimitive(all.firstOrNull() ?: "")
    })
    h.confirm()
    sending.value = true
    Repo.act {
        // The finally block re-enables Submit whether the call succeeds or throws.
        try { Repo.answerAsk(hostId, sessionId, item.id, answers) } finally { sending.value = false }
    }
}

/** A plan card: the plan, its choices, optional feedback, and a full-screen reading. */
@Composable
private fun PlanCard(item: Item, hostId: String, sessionId: String, h: Haptics) {
    // This is a MutableState object so PlanFullScreenIcon can set it and the dialog below can read
    // and clear it.
    val full = remember(item.id) { mutableStateOf(false) }
    // The feedback flag, the feedback text and the sending flag are all keyed to the item id, so a
    // different plan starts fresh.
    var feedback by remember(item.id) { mutableStateOf(false) }
    var text by remember(item.id) { mutableStateOf("") }
    var sending by remember(item.id) { mutableStateOf(false) }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Plan", color = fox.text, style = FoxType.labelBold, modifier = Modifier.weight(1f))
            PlanFullScreenIcon(full)
        }
        // The inline plan is capped at 320dp and clipped; the full-screen dialog shows all of it
        // with scrolling.
        Box(Modifier.heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp))) { Markdown(item.plan) }
        if (!item.needsAnswer) {
            // An answered plan shows the chosen label, plus " · feedback" when feedback was given,
            // for example "Go ahead · use tabs".
            Text(item.chosenLabel + (item.feedback?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), color = fox.accent, style = FoxType.label)
        } else {
            item.choices.forEach { c ->
                SmallPill(c.label.ifBlank { c.key }, {
                    h.confirm(); sending = true
                    Repo.act {
                        // Feedback is read when the choice is tapped, so text typed before
                        // choosing is sent; blank feedback is sent as null.
                        try { Repo.answerPlan(hostId, sessionId, item.id, c.key, text.trim().ifBlank { null }) } finally { sending = false }
                    }
                }, Modifier.fillMaxWidth(), filled = c == item.choices.first(), enabled = !sending)
            }
            // Once opened, the feedback field stays open for this item.
            if (feedback) {
                val focus = remember { FocusRequester() }
                FoxField(text, { text = it }, "Feedback for the plan", Modifier.focusRequester(focus), singleLine = false)
                LaunchedEffect(Unit) { planCardRequestFocus(focus) }
            } else {
                SmallPill("Give feedback", { feedback = true }, Modifier.fillMaxWidth())
            }
        }
    }
    // The dialog turns off the platform's default width, so the plan can fill the whole screen.
    if (full.value) Dialog({ full.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(fox.bg).statusBarsPadding().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Plan", color = fox.text, style = FoxType.headline, modifier = Modifier.weight(1f))
                CircleIcon(Icons.Rounded.Close, { full.value = false }, contentDescription = "Close")
            }
            Box(Modifier.weight(1f).verticalScroll(rememberScrollState())) { Markdown(item.plan) }
        }
    }
}
