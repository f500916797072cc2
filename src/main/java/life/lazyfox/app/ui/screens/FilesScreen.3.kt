package life.lazyfox.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.NoteAdd
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SortByAlpha
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.FsListing
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfers
import life.lazyfox.app.data.mimeFor
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.components.ConfirmSheet
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.PromptSheet
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.files.DetailsSheet
import life.lazyfox.app.ui.files.rememberFileActions
import life.lazyfox.app.ui.files.setOverlayLift
import life.lazyfox.app.ui.theme.fox

/**
 * These live at file level, outside composition, so the open folder per host and the cached
 * listings survive leaving and re-entering the screen.
 */
private val filePaths = mutableStateMapOf<String, String>()
private val listings = mutableStateMapOf<String, FsListing>()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen() {
    val nav = LocalNav.current
    val haptics = rememberHaptics()
    val fileActions = rememberFileActions()
    val hosts by Repo.hosts.collectAsStateWithLifecycle()
    val selectedId by Repo.selectedHostId.collectAsStateWithLifecycle()
    val infoMap by Repo.hostInfo.collectAsStateWithLifecycle()
    val showHidden by Prefs.showHidden.collectAsStateWithLifecycle()
    // If the selected id matches no host, the first host is used. With no hosts at all, the screen
    // renders nothing.
    val host = hosts.firstOrNull { it.id == selectedId } ?: hosts.firstOrNull() ?: return
    val info = infoMap[host.id]
    val roots = info?.roots.orEmpty()
    // A folder opened earlier on this host wins, then the host's home, then "/".
    val path = filePaths[host.id] ?: info?.home ?: "/"

    // Listings are cached per host, folder and hidden-files setting; the cached one is shown at once.
    val cacheKey = "${host.id}\n$path\n$showHidden"
    val listing = listings[cacheKey]
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var switcher by remember { mutableStateOf(false) }
    // A missing or unknown saved name makes valueOf throw, which falls back to NameAsc.
    var sort by remember { mutableStateOf(runCatching { SortBy.valueOf(Prefs.getString("files.sort").orEmpty()) }.getOrDefault(SortBy.NameAsc)) }
    // Keyed on host and folder, so the search resets when either changes.
    var query by rememberSaveable(host.id, path) { mutableStateOf("") }
    // The selection is reset on a folder or host change, because it holds names valid only in one
    // folder.
    var selection by remember(host.id, path) { mutableStateOf(setOf<String>()) }
    var selecting by remember(host.id, path) { mutableStateOf(false) }
    var entrySheet by remember { mutableStateOf<FsEntry?>(null) }
    var newSheet by remember { mutableStateOf(false) }
    var sortSheet by remember { mutableStateOf(false) }
    var newFolder by remember { mutableStateOf(false) }
    var newFile by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<FsEntry?>(null) }
    var detailsFor by remember { mutableStateOf<FsEntry?>(null) }
    var deleteTargets by remember { mutableStateOf<List<FsEntry>?>(null) }

    // A path requested through nav is opened once, then cleared.
    LaunchedEffect(nav.filesPath) {
        nav.filesPath?.let { go(host, it); nav.filesPath = null }
    }
    // Drop focus (and the keyboard) when the folder changes.
    val focus = LocalFocusManager.current
    LaunchedEffect(host.id, path) { focus.clearFocus() }

    // Reload the listing when the folder, the hidden-files setting or the host changes, or on an explicit reload.
    LaunchedEffect(host.id, path, showHidden, reload, filesEpoch, host.online) {
        loading = true
        try {
            // error is cleared only after a successful fetch. Only RelayException is caught, and
            // any other exception propagates.
            listings[cacheKey] = Repo.fsList(host.id, path, showHidden); error = null
        } catch (e: RelayException) {
            error = Repo.friendly(e.reason)   // keep showing the stale listing
        } finally {
            loading = false
            // Cleared in finally so the pull indicator stops on failure too.
            refreshing = false
        }
    }

    // The deepest root that contains the path wins. The trailing slash is trimmed before "/" is
    // added, so root "/home" matches "/home/x" but not "/homework", and root "/" still matches
    // "/etc".
    val root = roots.filter { path == it.path || path.startsWith(it.path.trimEnd('/') + "/") }
        .maxByOrNull { it.path.length }
    // && binds tighter than ||, so back is taken while selecting, or when the path is neither "/"
    // nor the current root. At a root, back falls through to the system.
    BackHandler(selecting || path != "/" && path != root?.path) {
        onBack(listing, path, selecting, selection, host)
    }

    val entries = listing?.entries.orEmpty()
    // Holds every name in the folder, including ones hidden by the filter, so new-name clash
    // checks cover the whole folder.
    val inView = remember(entries) { entries.map { it.name }.toSet() }
    // The query is trimmed and matched case-insensitively, then sorted.
    val shown = remember(entries, sort, query) {
        (if (query.isBlank()) entries else entries.filter { it.name.contains(query.trim(), ignoreCase = true) })
            .sorted(sort)
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The target folder and host id are copied before the transfer starts, so the running
        // upload keeps them whatever happens on screen later.
        val here = path
        val host = host.id
        val todo = uris.map { Repo.describe(it) }
        // first() cannot throw here because an empty pick returned above.
        Transfers.run("Uploading ${todo.first().name}", useNotification = true, failLabel = "Upload failed") {
            uploadPicked(todo, host, here)
        }
    }

    // Only a clipboard taken from this host can be pasted here.
    val clip = clipboard?.takeIf { it.hostId == host.id }

    // Selection action bar / paste bar float over the list.
    val barVisible = selecting || clip != null
    // The lift is updated whenever either bar appears or disappears.
    DisposableEffect(barVisible) { setOverlayLift(if (barVisible) 118.dp else 0.dp); onDispose { } }

    Box(Modifier.fillMaxSize().background(fox.bg)) {
        PullToRefreshBox(
            refreshing,
            { refreshing = true; reload++ },
            Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            // Extra bottom padding while a bar shows keeps the last rows from sitting under it.
            val bottomPad = tabBottomPadding() + if (barVisible) 124.dp else 0.dp
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomPad)) {
                item(key = "#head") {
                    FilesHeader(
                        roots, path, root, host, showHidden, nav, entries, switcher, { switcher = it },
                        sort, { sort = it }, query, { query = it },
                        selecting, selection,
                        onUpload = { picker.launch(arrayOf("*/*")) },
                        onNew = { newSheet = true },
                        onSelectAll = { selection = entries.map { it.name }.toSet() },
                        onDone = { endSelection({ selecting = it }, { selection = it }) },
                        onSort = { sortSheet = true },
                    )
                }
                when {
                    // Order matters: the spinner and the error page appear only when nothing is
                    // cached. With a cached listing, a failed reload keeps the rows and adds the
                    // stale banner below.
                    listing == null && loading -> item { FilesLoading() }
                    listing == null -> item { FilesError(error) { reload++ } }
                    // An empty folder offers creation, while a filter with no hits only reports
                    // the query.
                    entries.isEmpty() -> item { FilesEmpty { newSheet = true } }
                    shown.isEmpty() -> item { FilesNoMatch(query) }
                    else -> itemsIndexed(shown, key = { _, e -> e.name }) { i, e ->
                        EntryRow(
                            e, shown, selection, haptics, selecting, host, path, nav,
                            setSelection = { selection = it },
                            setSelecting = { selecting = it },
                            pick = { pick(host, haptics, path, { selecting = it }, { selection = it }, shown, it) },
                            endSelection = { endSelection({ selecting = it }, { selection = it }) },
                            open = { entrySheet = e },
                        )
                    }
                }
                if (listing != null && error != null) {
                    item { StaleBanner(error) }
                }
            }
        }

        // Overlays anchored over the list bottom.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = tabBottomPadding() + 2.dp),
        ) {
            // Taken from entries rather than shown, so selected items hidden by the search filter
            // are still acted on.
            val chosen = entries.filter { it.name in selection }
            AnimatedVisibility(
                visible = selecting,
                enter = slideInVertically(spring(dampingRatio = 0.8f, stiffness = 500f)) { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                ActionBar {
                    ActionBarContent(selecting, selection, chosen, shown, host, path,
                        { selection = it }, { selecting = it }, haptics) { deleteTargets = it }
                }
            }
            AnimatedVisibility(
                visible = clip != null && !selecting,
                enter = slideInVertically(spring(dampingRatio = 0.8f, stiffness = 500f)) { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // While the paste bar animates out, clip may already be null. Falling back to
                // clipboard keeps the bar's content during the exit, as long as some clipboard is
                // still set.
                val current = clip ?: clipboard
                if (current != null) {
                    ActionBar {
                        ActionBarPasteContent(current, path, inView, host)
                    }
                }
            }
        }
    }

    if (switcher) DeviceSwitcherSheet(hosts, host.id, { switcher = false })

    // Shows the last path segment, so "/home/fox" gives "fox". At "/" the segment is blank, so "/"
    // is shown.
    if (newSheet) FoxSheet(
        title = "New in ${path.substringAfterLast('/').ifBlank { "/" }}",
        onDismiss = { newSheet = false },
    ) {
        SheetAction(
            Icons.AutoMirrored.Rounded.NoteAdd, "File", { newSheet = false; newFile = true },
            "Create an empty file and open it in the editor",
        )
        SheetAction(
            Icons.Rounded.CreateNewFolder, "Folder", { newSheet = false; newFolder = true },
            "Create a folder here",
        )
        SheetAction(
            Icons.Rounded.UploadFile, "Upload from this phone", { newSheet = false; picker.launch(arrayOf("*/*")) },
            "Copy files from the phone into this folder",
        )
    }

    // The name is checked by badName first, then against every name in the folder. A clash is
    // reported and nothing is created.
    if (newFolder) PromptSheet("New folder", initial = "", placeholder = "Folder name", action = "Create", onConfirm = { n ->
        val clash = badName(n) ?: if (n in inView) "“$n” already exists here" else null
        if (clash != null) Repo.say(clash) else Repo.act { createFolder(host, path, n) }
    }, onDismiss = { newFolder = false })

    if (newFile) PromptSheet("New file", initial = "", placeholder = "notes.md", action = "Create and edit",
        hint = "The name with its extension, like notes.md or run.sh.", onConfirm = { n ->
        val clash = badName(n) ?: if (n in inView) "“$n” already exists here" else null
        if (clash != null) Repo.say(clash) else Repo.act { createFile(path, n, host, nav) }
    }, onDismiss = { newFile = false })

    if (sortSheet) FoxSheet(title = "Sort by", onDismiss = { sortSheet = false }) {
        SortBy.entries.forEach { s ->
            ListRow(
                s.label,
                Modifier.padding(horizontal = 8.dp),
                leading = {
                    Icon(
                        when (s) { SortBy.NameAsc -> Icons.Rounded.SortByAlpha; SortBy.Size -> Icons.Rounded.SwapVert; SortBy.Newest -> Icons.Rounded.Schedule },
                        null, tint = if (s == sort) fox.fire else fox.sub, modifier = Modifier.size(20.dp),
                    )
                },
                onClick = { sort = s; Prefs.putString("files.sort", s.name); sortSheet = false },
            )
        }
    }

    entrySheet?.let { file ->
        val target = hostFile(host, path, file)
        EntrySheet(
            file, host, fileActions, target,
            onDismiss = { entrySheet = null },
            onOpen = { openEntry(file, shown, nav, host, path) },
            onShare = { shareEntry(nav, host, file, path) },
            onDownload = { downloadEntry(nav, host, file, path) },
            onRename = { renameTarget = file },
            onCopy = { copyEntry(file, inView, host, path) },
            onMove = { pick(host, haptics, path, { selecting = it }, { selection = it }, listOf(file), false) },
            onEdit = {
                pick(host, haptics, path, { selecting = it }, { selection = it }, listOf(file), true)
            },
            onDetails = { detailsFor = file },
            onDelete = { deleteTargets = listOf(file) },
        )
    }

    renameTarget?.let { target ->
        PromptSheet(
            if (target.dir) "Rename folder" else "Rename file", initial = target.name,
            placeholder = "Name", action = "Rename",
            onConfirm = { n ->
                val clash = badName(n) ?: if (n != target.name && n in inView) "“$n” already exists here" else null
                when {
                    clash != null -> Repo.say(clash)
                    // Confirming with an unchanged name does nothing.
                    n != target.name -> Repo.act { renameFile(host, target, path, n) }
                }
            },
            onDismiss = { renameTarget = null },
        )
    }

    detailsFor?.let { file ->
        DetailsSheet(file.name, full(path, file), file.dir, file.size, file.mtime, file.mode,
            if (file.dir) "" else mimeFor(file.name), file.link, onDismiss = { detailsFor = null })
    }

    // Counts folders and files separately so the wording and the button can warn that folder
    // contents go too.
    deleteTargets?.let { files ->
        val folders = files.count { it.dir }
        val rest = files.size - folders
        val only = files.singleOrNull()
        // On confirm, full paths and the host id are taken before the selection is ended, so the
        // delete job does not depend on screen state.
        ConfirmSheet(
            when {
                only != null && only.dir -> "Delete the folder “${only.name}”?"
                only != null -> "Delete “${only.name}”?"
                else -> "Delete ${plural(files.size, "item")}?"
            },
            when {
                only != null && only.dir ->
                    "The folder and everything inside it — all files and subfolders — is deleted from ${host.name}. This cannot be undone."
                only != null -> "The file is deleted from ${host.name}. This cannot be undone."
                // With folders, the folder part and the file part are joined with " and ", and the
                // file part is left out when there are no files.
                folders > 0 ->
                    listOfNotNull(
                        plural(folders, "folder") + " with everything inside",
                        if (rest > 0) plural(rest, "file") else null,
                    ).joinToString(" and ") + " will be deleted from ${host.name}. This cannot be undone."
                else -> "${plural(rest, "file")} will be deleted from ${host.name}. This cannot be undone."
            },
            if (folders > 0) "Delete with all contents" else "Delete",
            onConfirm = {
                val host = host.id
                val items = files.map { full(path, it) to it.dir }
                endSelection({ selecting = it }, { selection = it })
                Transfers.run("Deleting…", failLabel = "Could not delete") { deleteEntries(items, host) }
            },
            onDismiss = { deleteTargets = null },
            destructive = true,
        )
    }
}
