/*
 * Opens one host file and shows it in the right viewer, with shared chrome for every viewer.
 * FileViewerScreen stats the route's path through Repo and keeps the HostFile, an error message
 * and a reload counter as state. It then picks a viewer from a mode string or from the file's
 * kind. Every viewer draws inside ViewerScaffold, which owns the back bar, the actions menu and
 * the details sheet. ViewerLoading and ViewerError fill the scaffold while the stat is pending or
 * has failed, and bumping reload runs the stat again.
 */
package life.lazyfox.app.ui.files

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.fileKind
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.Route
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * The shared chrome for every viewer: a back bar, a file-actions menu, and a details sheet.
 * Each viewer supplies only its content.
 */
@Composable
fun ViewerScaffold(
    title: String,
    subtitle: String,
    file: HostFile?,
    onBack: () -> Unit,
    /** False hides the bar and the system-bar insets for viewers whose content owns the whole screen. */
    chrome: Boolean = true,
    /** Viewer-specific bar actions, shown before the file-actions menu. */
    actions: @Composable RowScope.() -> Unit = {},
    /** Viewer-specific menu items, above the common actions. */
    menu: (@Composable ColumnScope.(dismiss: () -> Unit) -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Created once per scaffold and handed to CommonFileActions each time the menu sheet is shown.
    val fileActions = rememberFileActions()
    // menuOpen and details are separate flags, and nothing here clears one when the other is set,
    // so both sheets can be requested at once.
    var menuOpen by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }

    // With chrome off, no status or navigation bar padding is applied, so the content draws under
    // the system bars.
    Column(
        Modifier.fillMaxSize().background(fox.bg)
            .then(if (chrome) Modifier.statusBarsPadding().navigationBarsPadding() else Modifier)
    ) {
        if (chrome) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(start = 16.dp, end = 12.dp, top = 6.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleIcon(
                    Icons.AutoMirrored.Rounded.ArrowBack, onBack,
                    background = fox.surface, contentDescription = "Back",
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the titles whatever width the icons leave, so a long name is
                // ellipsized instead of pushing the buttons off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        title, style = FoxType.section, color = fox.text,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (subtitle.isNotBlank()) {
                        Text(
                            subtitle, style = FoxType.caption, color = fox.textSecondary,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                actions()
                // The loading and error states pass a null file, so they get a back button but no
                // menu.
                if (file != null) {
                    Spacer(Modifier.width(8.dp))
                    CircleIcon(
                        Icons.Rounded.MoreHoriz, { menuOpen = true },
                        background = fox.surface, contentDescription = "More",
                    )
                }
            }
        }
        // Content gets all the height below the bar, or the whole screen when chrome is false.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart, content = content)
    }

    // The sheets read the file's fields, so they are guarded by the same null check as the menu
    // button.
    if (file != null) {
        if (menuOpen) {
            FoxSheet({ menuOpen = false }, file.name) {
                // Viewer-specific items receive a dismiss callback that closes only the menu
                // sheet.
                menu?.invoke(this) { menuOpen = false }
                CommonFileActions(
                    file = file,
                    actions = fileActions,
                    dismiss = { menuOpen = false },
                    onDetails = { details = true },
                )
            }
        }
        if (details) {
            // isDir is false because FileViewerScreen never builds a HostFile for a folder.
            DetailsSheet(
                title = file.name,
                path = file.path,
                isDir = false,
                size = file.size,
                mtime = file.mtime,
                mode = file.mode,
                mime = file.mime,
                etag = null,
                onDismiss = { details = false },
            )
        }
    }
}

@Composable
fun ViewerLoading(text: String = "", progress: Float? = null) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A determinate ring appears only for progress above zero; null or 0 falls back to the
        // smaller indeterminate spinner.
        if (progress != null && progress > 0f) {
            CircularProgressIndicator(
                progress = { progress }, modifier = Modifier.size(34.dp),
                color = fox.accent, strokeWidth = 3.dp, trackColor = fox.surfaceHigh,
            )
        } else {
            CircularProgressIndicator(
                Modifier.size(28.dp), color = fox.textSecondary, strokeWidth = 2.5.dp,
            )
        }
        if (text.isNotBlank()) {
            Spacer(Modifier.size(14.dp))
            Text(text, style = FoxType.label, color = fox.textSecondary)
        }
    }
}

@Composable
fun ViewerError(title: String, message: String, action: String = "Try again", onAction: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The action button appears only when onAction is given, because a null onAction also
        // makes the label null.
        EmptyState(Icons.Rounded.ErrorOutline, title, message, actionLabel = onAction?.let { action }, onAction = onAction)
    }
}

/** "size · kind" subtitle under a viewer's title. */
fun fileSubtitle(f: HostFile): String = listOf(formatSize(f.size), kindLabel(f.name, f.mime)).joinToString(" · ")

@Composable
fun FileViewerScreen(route: Route.FileRoute) {
    val nav = LocalNav.current
    // The name is the last path segment; a path with no '/' is used whole.
    val name = route.path.substringAfterLast('/')

    // Images open in the swipeable gallery (everything alongside it), unless the caller asked for a
    // specific mode.
    if (route.mode.isEmpty() && fileKind(name) == FileKind.Image) {
        // With no siblings, the gallery gets a one-item list holding this path. This branch
        // returns before any stat is made.
        ImagePagerViewer(route.hostId, route.siblings.ifEmpty { listOf(route.path) }, route.path) { nav.back() }
        return
    }

    // Each of these is keyed on route, so opening a different route starts again with no file, no
    // error and a zero counter.
    var file by remember(route) { mutableStateOf<HostFile?>(null) }
    var error by remember(route) { mutableStateOf<String?>(null) }
    var reload by remember(route) { mutableIntStateOf(0) }
    // The route seeds the starting mode; the viewer can switch modes from its menu without leaving
    // the viewer.
    var mode by rememberSaveable(route) { mutableStateOf(route.mode) }

    // Runs again when the route changes or reload is bumped. Only error is cleared first, so a
    // file that has already loaded stays on screen until the new stat replaces it.
    LaunchedEffect(route, reload) {
        error = null
        try {
            val s = Repo.fsStat(route.hostId, route.path)
            // The stored path is the route's path, whatever path the stat result carries.
            if (s.dir) error = "That is a folder" else file = HostFile(route.hostId, s.copy(path = route.path))
        } catch (e: RelayException) {
            // Only RelayException is caught here; its reason is turned into a user-facing message.
            error = Repo.friendly(e.reason)
        }
    }

    val f = file
    // Back from an alternate mode (text/hex) returns to the default view first; back from the
    // default view exits the screen.
    val detour: Boolean = mode != route.mode && mode != "edit"
    // Example: route.mode is "" and the user switched to "hex", so detour is true and Back returns
    // to "". If the route itself asked for "text", detour is false and Back leaves the screen.
    // "edit" is left out because the editor handles its own close.
    BackHandler(detour) { mode = route.mode }
    val back: () -> Unit = { if (detour) mode = route.mode else nav.back() }
    if (f == null) {
        ViewerScaffold(title = name, subtitle = "", file = null, onBack = back) {
            // Retry bumps reload, which restarts the LaunchedEffect above.
            if (error != null) ViewerError("Cannot open this file", error!!, onAction = { reload++ })
            else ViewerLoading()
        }
        return
    }

    // When the route itself asked for edit, closing the editor leaves the screen; otherwise it
    // drops back to the default viewer and reloads the file.
    if (mode == "edit") {
        // Example: route.mode is "" and the user chose edit from the menu. Closing the editor sets
        // mode to "" and bumps reload, so the viewer shows the saved contents.
        EditorScreen(f) { if (route.mode == "edit") nav.back() else { mode = ""; reload++ } }
        return
    }

    // An explicit text or hex mode overrides the kind-based choice below. forced makes
    // TextViewer treat any kind as text.
    when (mode) {
        "text" -> { TextViewer(f, back, { mode = it }, forced = true); return }
        "hex" -> { HexViewer(f, back, { mode = it }); return }
    }

    // PdfViewer and MediaViewer get no mode callback, so they cannot switch to text or hex. Image
    // is reached only when the route gave a mode that is not text, hex or edit.
    when (f.kind) {
        FileKind.Text, FileKind.Markdown -> TextViewer(f, back, { mode = it })
        FileKind.Html -> HtmlViewer(f, back, { mode = it })
        FileKind.Svg -> SvgViewer(f, back, { mode = it })
        FileKind.Pdf -> PdfViewer(f, back)
        FileKind.Audio, FileKind.Video -> MediaViewer(f, back)
        FileKind.Image -> ImagePagerViewer(route.hostId, route.siblings.ifEmpty { listOf(route.path) }, route.path, back)
        FileKind.Other -> OtherViewer(f, back, { mode = it })
    }
}
