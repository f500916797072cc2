/*
 * Shows a full-screen editor for a file that Repo reaches by host id and path, built around an
 * embedded CodeEditText view. Once the view exists, a launched effect reads the file with
 * readWhole, decodes it strictly and loads it into the view. Any failure sets a problem message
 * that covers the editor. Each edit from the view bumps a version counter, and comparing it with
 * the version last saved drives the dirty state, the header caption and the Save pill. Saving
 * stats the file, compares it with the last known mtime and size, writes it, then stats it again
 * to refresh that baseline; a mismatch opens a conflict sheet that can retry with force.
 */
package life.lazyfox.app.ui.files

import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardTab
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.automirrored.rounded.WrapText
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.PrimaryButton
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.components.TonalButton
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** Strict UTF-8: null for binary, instead of U+FFFD soup you would save back. */
internal fun decodeStrict(bytes: ByteArray): String? =
    try {
        // With both actions set to REPORT, any malformed or unmappable sequence throws
        // CharacterCodingException instead of being replaced, so one bad byte rejects the whole
        // file; an empty array decodes to an empty string.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

/**
 * The editor for a file on the device.
 *
 *  - A file is editable only if it is at most 1 MB and decodes as UTF-8.
 *    Otherwise an error is shown instead of the editor.
 *  - Before saving, the file is stat'ed again; if its mtime or size changed since
 *    it was opened (or last saved here), a sheet asks before overwriting.
 *  - Close with unsaved changes asks to save/discard first. No autosave.
 */
@Composable
fun EditorScreen(f: HostFile, onClose: () -> Unit) {
    // Save work runs in this scope, so it is tied to this composable's lifetime.
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // Holder for the Android view, null until the AndroidView factory runs; save, the load effect
    // and the toolbar all reach the view through it.
    val editor = remember { mutableStateOf<CodeEditText?>(null) }

    // Load once per file.
    var loaded by remember(f.path) { mutableStateOf(false) }
    // State keyed on f.path resets when a different file is shown, while saving, leaving, conflict
    // and cursor carry over.
    var problem by remember(f.path) { mutableStateOf<String?>(null) }
    // The view's change callback increments this; dirty is true while it differs from
    // savedVersion.
    var version by remember(f.path) { mutableIntStateOf(0) }   // bumps on every change
    var savedVersion by remember(f.path) { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var conflict by remember { mutableStateOf(false) }
    // Saveable, so the wrap and line-number toggles survive configuration changes; the AndroidView
    // update block pushes them into the view.
    var wrap by rememberSaveable { mutableStateOf(true) }
    var numbers by rememberSaveable { mutableStateOf(true) }
    // Line and column as reported by the view's cursor callback, starting at 1, 1 before any
    // report.
    var cursor by remember { mutableStateOf(1 to 1) }

    // Recomputed on every recomposition from the two counters, so undoing back to the saved text
    // still counts as dirty because version keeps rising.
    val dirty = version != savedVersion
    // The mtime we believe is on disk — refreshed after our own saves.
    var base by remember(f.path) { mutableStateOf(f) }

    fun save(force: Boolean = false, then: () -> Unit = {}) {
        // Does nothing before the view exists, and the saving flag drops a second call while a
        // write is in flight.
        val e = editor.value ?: return
        if (saving) return
        saving = true
        // Version and text are captured before launching, so the write sends exactly this snapshot
        // even if typing continues.
        val at = version
        val text = e.text?.toString() ?: ""
        scope.launch {
            try {
                // If the file changed on the device since we last saw it, ask.
                if (!force) {
                    // A failed stat gives null, which skips the comparison and lets the write go
                    // ahead.
                    val now = runCatching { Repo.fsStat(f.hostId, f.path) }.getOrNull()
                    if (now != null && (now.mtime != base.mtime || now.size != base.size)) {
                        conflict = true
                        // Returning here still runs the finally block, so saving is cleared and
                        // the forced save from the conflict sheet can start.
                        return@launch
                    }
                }
                // Kotlin's toByteArray defaults to UTF-8, matching the strict decode used on load.
                val bytes = withContext(Dispatchers.Default) { text.toByteArray() }
                Repo.fsWrite(f.hostId, f.path, bytes, true)
                runCatching { Repo.fsStat(f.hostId, f.path) }.getOrNull()?.let {
                    // Base now holds the file's state after our own write, so the next save does
                    // not count that write as a conflict; if this stat fails, base keeps its old
                    // values.
                    base = HostFile(f.hostId, it.copy(path = f.path))
                }
                // Example: the save starts at version 5 and two keystrokes arrive during the
                // write, giving 7; savedVersion becomes 5, so the file stays dirty.
                savedVersion = at     // edits made during the write stay dirty
                Repo.say("Saved ${f.name}")
                // Runs only after a successful write, so a conflict or a relay error keeps the
                // screen open instead of closing.
                then()
            } catch (ex: RelayException) {
                // Only RelayException is turned into a message here.
                Repo.say("Could not save: ${Repo.friendly(ex.reason)}")
            } finally {
                saving = false
            }
        }
    }

    fun leave() {
        keyboard?.hide()
        // With unsaved edits the save/discard sheet opens instead of closing.
        if (dirty) leaving = true else onClose()
    }

    // Keyed on editor.value, so the effect restarts once the factory publishes the view; the
    // loaded check stops a restart from reloading over the user's edits.
    LaunchedEffect(f.path, editor.value) {
        val e = editor.value ?: return@LaunchedEffect
        if (loaded) return@LaunchedEffect
        // This checks the listed size before any read.
        if (f.size > WHOLE_FILE_MAX) {
            problem = "Files over 1 MB are view-only."
            return@LaunchedEffect
        }
        try {
            // An empty file is never read, and its empty array decodes to an empty string.
            val bytes = if (f.size == 0L) ByteArray(0) else readWhole(f)
            // More than 1 MB read is refused below even when it would decode.
            val text = if (bytes.size > WHOLE_FILE_MAX) null else withContext(Dispatchers.Default) { decodeStrict(bytes) }
            if (text == null) {
                // Checks the bytes actually read as well as the listed size, since the two can
                // differ.
                problem = if (bytes.size > WHOLE_FILE_MAX) "Files over 1 MB are view-only."
                else "This file is not UTF-8 text, so editing it here could damage it."
                return@LaunchedEffect
            }
            // The view is touched on the main thread, whatever thread the read resumed on.
            withContext(Dispatchers.Main.immediate) {
                e.load(text)
                // The view is enabled only after the text is in it, and loaded flips last; the Save
                // pill, the toolbar and the update block all wait on loaded.
                e.isEnabled = true
                loaded = true
                if (f.size == 0L) {
                    // A new file opens empty: focus it and bring up the keyboard.
                    e.requestFocus()
                    // Posting defers the keyboard request through the view's message queue, so it runs
                    // after the focus request above.
                    e.post {
                        e.context.getSystemService(InputMethodManager::class.java)
                            ?.showSoftInput(e, 0)
                    }
                }
            }
        } catch (ex: RelayException) {
            // A read failure shows the relay's friendly reason in the error overlay.
            problem = Repo.friendly(ex.reason)
        }
    }

    // Theme colours become ARGB ints for the Android view and are passed to it on every update.
    val fg = fox.text.toArgb()
    val dim = fox.textTertiary.toArgb()
    val hi = fox.accent.toArgb()

    // The system back gesture goes through the same path as the header arrow.
    BackHandler(onBack = ::leave)

    Column(
        Modifier
            .fillMaxSize()
            .background(fox.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // ── Header ───────────────────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIcon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                onClick = ::leave, background = fox.surface, contentDescription = "Back",
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(f.name, style = FoxType.section, color = fox.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    when {
                        saving -> "Saving…"
                        dirty -> "Edited · not saved"
                        loaded -> "Editing"
                        else -> "Opening…"
                    },
                    style = FoxType.caption,
                    color = if (dirty && !saving) fox.amber else fox.textSecondary,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Passes save with its defaults, so this is the checked, non-forced save.
            SmallPill("Save", ::save, Modifier, true, enabled = dirty && !saving && loaded)
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The factory runs once and publishes the view, which starts the load effect; update
            // reapplies colours, toggles and the enabled flag whenever the state it reads changes.
            AndroidView(
                factory = { ctx ->
                    CodeEditText(ctx).also {
                        it.onChanged = { version++ }
                        it.onCursor = { line, col -> cursor = line to col }
                        editor.value = it
                    }
                },
                update = {
                    it.setColors(fg, dim, hi)
                    if (it.wrap != wrap) it.wrap = wrap
                    if (it.numbers != numbers) it.numbers = numbers
                    it.isEnabled = loaded
                },
                modifier = Modifier.fillMaxSize(),
            )

            // Both overlays sit above the AndroidView in the same Box, so the view is created even
            // while hidden, and loading can begin behind the spinner.
            problem?.let {
                Box(Modifier.fillMaxSize().background(fox.bg)) {
                    ViewerError("Cannot edit this file", it, "Back", onClose)
                }
            } ?: run {
                if (!loaded) Box(Modifier.fillMaxSize().background(fox.bg)) { ViewerLoading() }
            }
        }

        // ── Toolbar ──────────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().background(fox.surface)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each action goes through the nullable holder, so it does nothing before the view
            // exists; the loaded flag also disables the button.
            CircleIcon(Icons.AutoMirrored.Rounded.KeyboardTab, { editor.value?.insert("\t") },
                size = 38.dp, enabled = loaded, contentDescription = "Tab")
            Spacer(Modifier.width(8.dp))
            CircleIcon(Icons.AutoMirrored.Rounded.Undo, { editor.value?.undo() },
                size = 38.dp, enabled = loaded, contentDescription = "Undo")
            Spacer(Modifier.width(8.dp))
            CircleIcon(Icons.AutoMirrored.Rounded.Redo, { editor.value?.redo() },
                size = 38.dp, enabled = loaded, contentDescription = "Redo")
            Spacer(Modifier.width(8.dp))
            // Wrap and line numbers stay usable while loading; the highlighted background and tint
            // show the current setting.
            CircleIcon(
                Icons.AutoMirrored.Rounded.WrapText, { wrap = !wrap },
                size = 38.dp,
                background = if (wrap) fox.accent.copy(alpha = 0.18f) else fox.surfaceHigh,
                tint = if (wrap) fox.accent else fox.text,
                contentDescription = "Wrap lines",
            )
            Spacer(Modifier.width(8.dp))
            CircleIcon(
                Icons.Rounded.FormatListNumbered, { numbers = !numbers },
                size = 38.dp,
                background = if (numbers) fox.accent.copy(alpha = 0.18f) else fox.surfaceHigh,
                tint = if (numbers) fox.accent else fox.text,
                contentDescription = "Line numbers",
            )
            Spacer(Modifier.weight(1f))
            Text(
                "Ln ${cursor.first}, Col ${cursor.second}",
                style = FoxType.caption, color = fox.textSecondary,
                modifier = Modifier.clip(CircleShape).background(fox.surfaceHigh)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }

    if (leaving) {
        FoxSheet({ leaving = false }, "Save your changes?") {
            Text(
                "${f.name} has changes that are not on the device yet.",
                style = FoxType.body, color = fox.textSecondary,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(24.dp))
            // Closes only if the save succeeds; a conflict swaps this sheet for the conflict sheet
            // and the screen stays open.
            PrimaryButton("Save", { leaving = false; save(then = onClose) },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp))
            Spacer(Modifier.height(10.dp))
            // Closes without writing, dropping the edits.
            TonalButton("Discard changes", { leaving = false; onClose() },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp), containerColor = fox.red)
            Spacer(Modifier.height(10.dp))
            TonalButton("Keep editing", { leaving = false },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp))
        }
    }

    if (conflict) {
        FoxSheet({ conflict = false }, "The file changed on the device") {
            Text(
                "Something else (a session, maybe) wrote to ${f.name} after you opened it. " +
                    "Saving now replaces that with your version.",
                style = FoxType.body, color = fox.textSecondary,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(24.dp))
            // Force skips the stat comparison and writes the current text over whatever is on the
            // device.
            PrimaryButton("Overwrite with my version", { conflict = false; save(force = true) },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                containerColor = fox.red, contentColor = Color.White)
            Spacer(Modifier.height(10.dp))
            TonalButton("Cancel", { conflict = false },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp))
        }
    }
}
