/*
 * Builds the Files tab, a Compose screen that browses one host's folders and starts remote file
 * work on them. FilesScreen takes the host, its roots and the hidden-files preference from Repo
 * and Prefs, and reads the current folder from the process-wide filePaths map. It shows any
 * listing cached in listings at once, then reloads it through Repo.fsList when the host, folder,
 * hidden setting, reload counter, filesEpoch or online state changes. Sheets, the selection bar
 * and the paste bar are driven by small state holders that are passed into helpers such as pick,
 * paste and endSelection. Uploads, copies, moves, deletes, creates and renames run through Repo or
 * Transfers and then increment filesEpoch, which is a key of the reload effect, so the listing
 * refreshes. The clipboard is shared by the whole process and is only offered for pasting on the
 * host it came from.
 */
package life.lazyfox.app.ui.screens

import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.Transfer
import life.lazyfox.app.ui.components.formatSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.comparisons.then
import life.lazyfox.app.data.FsEntry
import life.lazyfox.app.data.FsListing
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayException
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
import life.lazyfox.app.ui.files.overlayLift
import life.lazyfox.app.ui.theme.fox
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.fileKind
import life.lazyfox.app.data.joinPath
import life.lazyfox.app.data.parentPath
import life.lazyfox.app.ui.Nav
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import life.lazyfox.app.ui.components.Haptics
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Text
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.theme.FoxType
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CopyAll
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.ui.text.style.TextOverflow
import life.lazyfox.app.data.isTextName
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.timeAgo
import life.lazyfox.app.ui.files.FileActions
import life.lazyfox.app.ui.files.fileIcon
import life.lazyfox.app.ui.files.kindLabel
import life.lazyfox.app.ui.files.WHOLE_FILE_MAX
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.SmallPill
import androidx.compose.foundation.lazy.LazyItemScope
import life.lazyfox.app.ui.components.EmptyState
import life.lazyfox.app.ui.components.FoxCard
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import life.lazyfox.app.ui.components.StatusDot
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import life.lazyfox.app.data.RootInfo
import life.lazyfox.app.ui.NavBarSpace
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.input.ImeAction
import life.lazyfox.app.ui.components.BigTitle
import life.lazyfox.app.ui.components.FilterPill
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.components.SkeletonRow

/**
 * Upload picked files as one transfer, one after another into [dir] on [hostId].
 */
internal suspend fun Transfer.uploadPicked(picked: List<Repo.Picked>, hostId: String, dir: String) {
    // Files go up strictly in order, because each Repo.upload is awaited before the next one
    // starts. With three picks, the second shows "Uploading b (2 of 3)". If one upload throws, the
    // loop stops there and the summary message below is never reached.
    picked.forEachIndexed { i, p ->
        title = if (picked.size > 1) "Uploading ${p.name} (${i + 1} of ${picked.size})" else "Uploading ${p.name}"
        // Reset for each file so the bar does not start where the previous file ended.
        progress = 0f
        // A size of zero or below leaves the detail line blank instead of showing a formatted
        // size.
        detail = if (p.size > 0) formatSize(p.size) else ""
        try {
            // The callback copies every reported fraction into this transfer's progress, so the
            // transfer's progress always follows the file being sent.
            Repo.upload(hostId, p, destDir = dir) { progress = it }
        } finally {
            // Because this sits in finally, a failing upload also bumps the epoch, so the listing
            // reloads before the exception leaves this function.
            filesEpoch++ // refresh listing per file as they finish
        }
    }
    // Reached only after every upload has returned. Exactly one pick gets its name in the message;
    // two or more get a count.
    Repo.say(
        if (picked.size == 1) "Uploaded ${picked[0].name}" else "${picked.size} files uploaded"
    )
}

// ── State ──────────────────────────────────────────────────────────────────────────────────────

/**
 * Current folder per host id, kept at file level for the whole process; writes recompose anything
 * reading it.
 */
// Per session (not rememberSaveable).
private val filePaths = mutableStateMapOf<String, String>()
// Cached listings, kept for the session.
private val listings = mutableStateMapOf<String, FsListing>()

// Refresh counter for the file lists.
private var filesEpoch by mutableIntStateOf(0)

// One clipboard for the whole app, held for the session only.
private var clipboard by mutableStateOf<Clipboard?>(null)

/**
 * Compares names case-insensitively, so "Readme" and "readme" are equal here. sortedWith is
 * stable, so such ties keep their order from the listing.
 */
private val byName = Comparator<FsEntry> { a, b -> a.name.compareTo(b.name, ignoreCase = true) }

// Directories always come first, then files.
private fun sorted(entries: List<FsEntry>, by: SortBy): List<FsEntry> {
    // Picks the comparator for files. The size and date orders fall back to name order when two
    // entries have the same size or mtime.
    val within = when (by) {
        SortBy.NameAsc -> byName
        // NameDesc is the exact reverse of byName, so case-insensitive ties stay tied.
        SortBy.NameDesc -> byName.reversed()
        // Ties are broken by name.
        SortBy.SizeDesc -> compareByDescending<FsEntry> { it.size }.then(byName)
        SortBy.SizeAsc -> compareBy<FsEntry> { it.size }.then(byName)
        SortBy.DateDesc -> compareByDescending<FsEntry> { it.mtime }.then(byName)
        SortBy.DateAsc -> compareBy<FsEntry> { it.mtime }.then(byName)
    }
    // The size sorts apply only to files; directories are then ordered by name.
    val directories = if (by == SortBy.SizeDesc || by == SortBy.SizeAsc) byName else within
    // Concatenates the two sorted groups, so no file ever comes before a folder. With SizeDesc,
    // folders "b" and "A" and files x (10 bytes) and y (50 bytes) come out as A, b, y, x. Date
    // orders also sort the folders by mtime.
    return entries.filter { it.dir }.sortedWith(directories) +
        entries.filterNot { it.dir }.sortedWith(within)
}

// A name free to hand to a copy: "a.txt" -> "a copy.txt" -> "a copy 2.txt" -> ...
// Splits on the last dot, so "a.tar.gz" becomes "a.tar copy.gz"; a leading dot is not an extension.
private fun copyName(name: String, taken: Set<String>): String {
    // takeIf rejects both -1 (no dot) and 0 (a leading dot), and either way the whole name becomes
    // the stem. For example, ".bashrc" becomes ".bashrc copy".
    val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
    val stem = name.substring(0, dot)
    val ext = name.substring(dot)
    var n = 1
    while (true) {
        // The first try has no number. With "a copy.txt" and "a copy 2.txt" already taken, the
        // loop returns "a copy 3.txt". The loop ends because taken is a finite set.
        val candidate = if (n == 1) "$stem copy$ext" else "$stem copy $n$ext"
        if (candidate !in taken) return candidate
        n++
    }
}

// Returns why a name can't be used, or null if it can.
private fun badName(n: String): String? = when {
    // Checked in order, so a blank name gets the blank message first. Names are not trimmed, so "
    // notes" passes with its leading space.
    n.isBlank() -> "Give it a name"
    '/' in n -> "A name cannot contain /"
    // Only the exact names "." and ".." are rejected; "..." is allowed.
    n == "." || n == ".." -> "That name is reserved"
    else -> null
}

/**
 * The default plural adds "s" to the singular. Only a count of exactly 1 is singular, so plural(0,
 * "item") gives "0 items".
 */
private fun plural(n: Int, one: String, many: String = "${one}s") =
    if (n == 1) "1 $one" else "$n $many"

/**
 * The whole Files tab for one host. It composes nothing when there are no hosts. All per-screen
 * state is created here and handed to the header, rows, bars and sheets as values, setter lambdas
 * or state holders.
 */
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
    // Falls back to the first host when the selected id matches no host. With an empty host list,
    // the function returns before any UI is built.
    val host = hosts.firstOrNull { it.id == selectedId } ?: hosts.firstOrNull() ?: return
    val info = infoMap[host.id]
    val roots = info?.roots.orEmpty()
    // The folder for this host comes from filePaths first, then from the host's home once host
    // info has arrived, and otherwise is "/".
    val path = filePaths[host.id] ?: info?.home ?: "/"

    // Listings are cached per host, folder and hidden-files setting; the cached one is shown at once.
    val cacheKey = "${host.id}\n$path\n$showHidden"
    // Stays null until a load for this exact key has succeeded. A failed first load therefore
    // shows FilesError instead of rows.
    val listing = listings[cacheKey]
    // Starts true so that a folder with no cached listing shows skeleton rows on the first frame.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incremented by pull-to-refresh and the retry button. As a key of the load effect, every new
    // value reruns the fetch.
    var reload by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var switcher by remember { mutableStateOf(false) }
    // Restores the saved order from Prefs under "files.sort". If no name is stored or the name is
    // unknown, valueOf throws and runCatching falls back to NameAsc.
    val sortState = remember { mutableStateOf(runCatching { SortBy.valueOf(Prefs.getString("files.sort").orEmpty()) }.getOrDefault(SortBy.NameAsc)) }
    var sort by sortState
    // The remember keys reset the search whenever the host or folder changes. rememberSaveable
    // keeps the text across configuration changes.
    var query by rememberSaveable(host.id, path) { mutableStateOf("") }
    // Holds entry names, not entries, so it is used only against the current listing. Keyed on
    // host and folder, it starts empty in every folder.
    val selectionState = remember(host.id, path) { mutableStateOf(setOf<String>()) }
    val selectingState = remember(host.id, path) { mutableStateOf(false) }
    var selection by selectionState
    var selecting by selectingState
    // The holder itself is passed down so that each row's more button can open the sheet for its
    // own entry.
    val entrySheetState = remember { mutableStateOf<FsEntry?>(null) }
    var entrySheet by entrySheetState
    var newSheet by remember { mutableStateOf(false) }
    var sortSheet by remember { mutableStateOf(false) }
    var newFolder by remember { mutableStateOf(false) }
    var newFile by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<FsEntry?>(null) }
    var detailsFor by remember { mutableStateOf<FsEntry?>(null) }
    var deleteTargets by remember { mutableStateOf<List<FsEntry>?>(null) }

    // A path requested through nav is opened once, then cleared.
    LaunchedEffect(nav.filesPath) {
        // goTo writes filePaths, which moves this screen to the requested folder. Setting
        // filesPath back to null restarts the effect with a null key, and that run does nothing.
        nav.filesPath?.let { goTo(host, it); nav.filesPath = null }
    }
    // Drop focus (and the keyboard) when the folder changes.
    val focus = LocalFocusManager.current
    // Keyed on host and folder, so typing in the search field does not drop focus, but opening
    // another folder does.
    LaunchedEffect(host.id, path) { focus.clearFocus() }

    // Reload the listing when the folder, the hidden-files setting or the host changes, or on an explicit reload.
    LaunchedEffect(host.id, path, showHidden, reload, filesEpoch, host.online) {
        // Loading is set here, but the list only shows placeholders while listing is null, so a
        // cached listing stays on screen during the reload.
        loading = true
        try {
            // On success the result is stored under the key of the launch that fetched it, and any
            // earlier error is cleared. A key change cancels the running effect and starts a new
            // one for the new key.
            listings[cacheKey] = Repo.fsList(host.id, path, showHidden); error = null
        } catch (e: RelayException) {
            error = Repo.friendly(e.reason)   // keep showing the stale listing
        } finally {
            // Runs on cancellation too. The next run sets loading back to true at once, and
            // resetting refreshing ends the pull indicator.
            loading = false
            refreshing = false
        }
    }

    // Chooses the deepest root that contains the folder. With roots "/" and "/home/u" and the path
    // "/home/u/docs", both match, because "/" trims to "" and then gets "/" added. "/home/u" wins
    // as the longer path.
    val root = roots.filter { path == it.path || path.startsWith(it.path.trimEnd('/') + "/") }
        .maxByOrNull { it.path.length }
    // Back is taken here while selecting, or when the folder is neither "/" nor the current root.
    // At a root it passes to the system handler. The && is evaluated before the ||.
    BackHandler(selecting || path != "/" && path != root?.path) {
        // Receives the holders rather than their values, so it can clear the selection itself.
        navigateUp(listing, path, selectingState, selectionState, host)
    }

    // An absent listing behaves as an empty folder for the counts and name checks.
    val entries = listing?.entries.orEmpty()
    // Names of everything in the folder, ignoring the search. The new, rename, duplicate and paste
    // name checks use it.
    val inView = remember(entries) { entries.map { it.name }.toSet() }
    // Recomputed only when entries, sort or query change. The query is trimmed before matching,
    // and a blank query shows every entry.
    val shown = remember(entries, sort, query) {
        sorted(if (query.isBlank()) entries else entries.filter { it.name.contains(query.trim(), ignoreCase = true) },
            sort)
    }

    // The system document picker lets the user choose several files. An empty result means the
    // user cancelled, and nothing is queued.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Copied into locals before the transfer is queued, so the upload goes to the folder and
        // host shown when the picker returned.
        val here = path
        val hostId = host.id
        // Turns each picked URI into a Repo.Picked with the name and size that uploadPicked reads.
        val todo = uris.map { Repo.describe(it) }
        // This first title names only the first file; uploadPicked replaces it for each file.
        Transfers.run("Uploading ${todo.first().name}", upload = true, failure = "Upload failed") {
            it.uploadPicked(todo, hostId, here)
        }
    }

    // Only a clipboard taken from this host can be pasted here.
    val clip = clipboard?.takeIf { it.hostId == host.id }

    // Selection action bar / paste bar float over the list.
    val barVisible = selecting || clip != null
    // overlayLift is shared outside this screen. It is raised while a bar floats over the list,
    // and onDispose puts it back to zero both when barVisible changes and when the screen leaves.
    DisposableEffect(barVisible) {
        overlayLift = if (barVisible) 118.dp else 0.dp
        onDispose { overlayLift = 0.dp }
    }

    // The bars sit in this Box over the pull-to-refresh list, not inside it.
    Box(Modifier.fillMaxSize().background(fox.bg)) {
        // A pull sets refreshing and bumps reload. The load effect's finally clears refreshing
        // again.
        PullToRefreshBox(
            refreshing,
            { refreshing = true; reload++ },
            Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            // The extra padding while a bar is visible lets the last rows scroll clear of it.
            val bottomPad = tabBottomPadding() + if (barVisible) 124.dp else 0.dp
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomPad)) {
                // The header is always the first item, so it scrolls away with the list.
                item(key = "#head") {
                    FilesHeader(
                        roots, path, root, host, showHidden, nav, entries, switcher, { switcher = it },
                        sort, { sort = it }, query, { query = it },
                        selecting, selection,
                        onUpload = { picker.launch(arrayOf("*/*")) },
                        onNew = { newSheet = true },
                        onSelectAll = { selection = entries.map { it.name }.toSet() },
                        onDone = { endSelection(selectingState, selectionState) },
                        onSort = { sortSheet = true },
                    )
                }
                when {
                    // Checked in order. Placeholders and the error card appear only when nothing
                    // is cached. After that come the empty folder and then "nothing matches". Rows
                    // are keyed by name, which is unique within one folder.
                    listing == null && loading -> item { FilesLoading() }
                    listing == null -> item { FilesError(error) { reload++ } }
                    entries.isEmpty() -> item { FilesEmpty { newSheet = true } }
                    shown.isEmpty() -> item { FilesNoMatch(query) { query = "" } }
                    else -> itemsIndexed(shown, key = { _, e -> e.name }) { i, e ->
                        EntryRow(e, shown, selectionState, haptics, selectingState, host, path, nav, entrySheetState)
                    }
                }
                // When a cached listing is shown but the last reload failed, the error goes below
                // the rows instead of replacing them.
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
            // Built from the current listing, so a selected name that is no longer in the folder
            // is left out of the bar's actions.
            val chosen = entries.filter { it.name in selection }
            // The selection bar slides up from its own height with a slightly bouncy spring.
            AnimatedVisibility(
                visible = selecting,
                enter = slideInVertically(spring(dampingRatio = 0.8f, stiffness = 500f)) { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // Delete here only opens the confirmation sheet by setting deleteTargets; nothing
                // is removed yet.
                ActionBar {
                    ActionBarContent(chosen, host, path, selectingState, selectionState, haptics) { deleteTargets = it }
                }
            }
            // The paste bar yields to the selection bar, so the two never show together.
            AnimatedVisibility(
                visible = clip != null && !selecting,
                enter = slideInVertically(spring(dampingRatio = 0.8f, stiffness = 500f)) { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // AnimatedVisibility keeps composing this content while it animates out, when clip
                // may already be null. The fallback reads the shared clipboard, and nothing is
                // drawn if that is null too.
                val current = clip ?: clipboard
                if (current != null) {
                    ActionBar {
                        // Gets inView, so the paste can avoid names already in the folder,
                        // including ones hidden by the search.
                        FilesActionBar(current, path, inView, host)
                    }
                }
            }
        }
    }

    // The host switcher is shown by the header's host pill.
    if (switcher) DeviceSwitcherSheet(hosts, host.id, { switcher = false })

    // The title uses the last segment of the path. At "/", substringAfterLast returns a blank
    // string, so the title shows "/".
    if (newSheet) FoxSheet(
        title = "New in ${path.substringAfterLast('/').ifBlank { "/" }}",
        onDismiss = { newSheet = false },
    ) {
        // Each action closes this sheet before it opens the prompt or the picker.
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

    // A bad name, or a name already in the folder, only shows a message. Otherwise the folder is
    // created through Repo.act.
    if (newFolder) PromptSheet("New folder", initial = "", placeholder = "Folder name", action = "Create", onConfirm = { n ->
        val clash = badName(n) ?: if (n in inView) "“$n” already exists here" else null
        if (clash != null) Repo.say(clash) else Repo.act { createFolder(host, path, n) }
    }, onDismiss = { newFolder = false })

    // Uses the same checks as a new folder. A valid name creates an empty file and opens the
    // editor on it.
    if (newFile) PromptSheet("New file", initial = "", placeholder = "notes.md", action = "Create and edit",
        hint = "The name with its extension, like notes.md or run.sh.", onConfirm = { n ->
        val clash = badName(n) ?: if (n in inView) "“$n” already exists here" else null
        if (clash != null) Repo.say(clash) else Repo.act { createAndOpenFile(path, n, host, nav) }
    }, onDismiss = { newFile = false })

    // Every sort order is offered, with a check on the current one. A choice is saved under
    // "files.sort" and closes the sheet.
    if (sortSheet) FoxSheet(title = "Sort by", onDismiss = { sortSheet = false }) {
        // The icon is chosen by the order's short label: Name, Size, or anything else, which falls
        // to the clock icon.
        SortBy.entries.forEach { s ->
            ListRow(
                s.label,
                Modifier.padding(horizontal = 8.dp),
                leading = {
                    Icon(
                        when (s.short) { "Name" -> Icons.Rounded.SortByAlpha; "Size" -> Icons.Rounded.SwapVert; else -> Icons.Rounded.Schedule },
                        null, tint = if (s == sort) fox.accent else fox.textSecondary, modifier = Modifier.size(20.dp),
                    )
                },
                trailing = { listRowCheck(s, sortState) },
                onClick = { sort = s; Prefs.putString("files.sort", s.name); sortSheet = false },
            )
        }
    }

    // The sheet is built for the entry whose more button was tapped. target describes that entry
    // as a HostFile for the save, share and open-with actions.
    entrySheet?.let { file ->
        val target = hostFile(host, path, file)
        // Every callback resolves the entry's full path from the folder shown now.
        EntrySheet(
            file, host, fileActions, target,
            onDismiss = { entrySheet = null },
            onOpen = { openEntryAction(file, shown, nav, host, path) },
            onEdit = { editFileAction(nav, host, file, path) },
            onSession = { startSessionAction(nav, host, file, path) },
            onRename = { renameTarget = file },
            onDuplicate = { duplicateAction(file, inView, host, path) },
            onCopy = { pick(host, haptics, path, selectingState, selectionState, listOf(file), false) },
            onMove = {
                pick(host, haptics, path, selectingState, selectionState, listOf(file), true)
            },
            onDetails = { detailsFor = file },
            onDelete = { deleteTargets = listOf(file) },
        )
    }

    // A rename sheet, prefilled with the current name.
    renameTarget?.let { target ->
        PromptSheet(
            if (target.dir) "Rename folder" else "Rename file", initial = target.name,
            placeholder = "Name", action = "Rename",
            onConfirm = { n ->
                val clash = badName(n) ?: if (n != target.name && n in inView) "“$n” already exists here" else null
                when {
                    // Confirming the unchanged name skips the "already exists" check. It also
                    // matches neither branch below, so it does nothing.
                    clash != null -> Repo.say(clash)
                    // A rename to a name that differs only in case, such as "a.txt" to "A.txt",
                    // passes the check because inView compares exactly.
                    n != target.name -> Repo.act { renameEntry(host, target, path, n) }
                }
            },
            onDismiss = { renameTarget = null },
        )
    }

    // The MIME type is looked up only for files; folders pass a blank string.
    detailsFor?.let { file ->
        DetailsSheet(file.name, full(path, file), file.dir, file.size, file.mtime, file.mode,
            if (file.dir) "" else mimeFor(file.name), file.link, onDismiss = { detailsFor = null })
    }

    // The wording depends on the count and on whether folders are included.
    deleteTargets?.let { files ->
        val folders = files.count { it.dir }
        val rest = files.size - folders
        val only = files.singleOrNull()
        ConfirmSheet(
            when {
                // One folder, one file, and several items each get their own title.
                only != null && only.dir -> "Delete the folder “${only.name}”?"
                only != null -> "Delete “${only.name}”?"
                else -> "Delete ${plural(files.size, "item")}?"
            },
            when {
                only != null && only.dir ->
                    "The folder and everything inside it — all files and subfolders — is deleted from ${host.name}. This cannot be undone."
                only != null -> "The file is deleted from ${host.name}. This cannot be undone."
                // With two folders and three files the body reads "2 folders with everything
                // inside and 3 files will be deleted from …", and the button says "Delete with all
                // contents".
                folders > 0 ->
                    listOfNotNull(
                        plural(folders, "folder") + " with everything inside",
                        if (rest > 0) plural(rest, "file") else null,
                    ).joinToString(" and ") + " will be deleted from ${host.name}. This cannot be undone."
                else -> "${plural(rest, "file")} will be deleted from ${host.name}. This cannot be undone."
            },
            if (folders > 0) "Delete with all contents" else "Delete",
            onConfirm = {
                val hostId = host.id
                val items = files.map { full(path, it) to it.dir }
                endSelection(selectingState, selectionState)
                Transfers.run("Deleting…", failure = "Could not delete") { it.deleteTargets(items, hostId) }
            },
            onDismiss = { deleteTargets = null },
            destructive = true,
        )
    }
}

/**
 * Each of these helpers reads or writes the value of a single state holder. navigateUp and
 * endSelection go through them.
 */
private fun hostsOf(hosts: State<List<Host>>) = hosts.value

private fun selectedHostOf(selectedHost: State<String>) = selectedHost.value

private fun infosOf(infos: State<Map<String, HostInfo>>) = infos.value

internal fun hiddenOf(hidden: State<Boolean>) = hidden.value

/**
 * Writing the map recomposes FilesScreen with the new folder, which reruns the effects keyed on
 * the path.
 */
internal fun goTo(host: Host, p: String) { filePaths[host.id] = p }

private fun loadingOf(loading: MutableState<Boolean>) = loading.value

private fun setLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

internal fun errorOf(error: MutableState<String>) = error.value

private fun setError(error: MutableState<String>, value: String) { error.value = value }

internal fun reloadOf(reload: MutableIntState) = reload.intValue

internal fun setReload(reload: MutableIntState, value: Int) { reload.intValue = value }

private fun refreshingOf(refreshing: MutableState<Boolean>) = refreshing.value

private fun setRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }

private fun switcherOf(switcher: MutableState<Boolean>) = switcher.value

internal fun setSwitcher(switcher: MutableState<Boolean>, value: Boolean) { switcher.value = value }

internal fun sortOf(sort: MutableState<SortBy>) = sort.value

private fun setSort(sort: MutableState<SortBy>, by: SortBy) { sort.value = by }

internal fun queryOf(query: MutableState<String>) = query.value

internal fun setQuery(query: MutableState<String>, value: String) { query.value = value }

internal fun selectionOf(selection: MutableState<Set<String>>) = selection.value

internal fun setSelection(selection: MutableState<Set<String>>, value: Set<String>) { selection.value = value }

internal fun selectingOf(selecting: MutableState<Boolean>) = selecting.value

internal fun setSelecting(selecting: MutableState<Boolean>, value: Boolean) { selecting.value = value }

private fun entrySheetOf(entrySheet: MutableState<FsEntry?>) = entrySheet.value

internal fun setEntrySheet(entrySheet: MutableState<FsEntry?>, entry: FsEntry?) { entrySheet.value = entry }

private fun newSheetOf(newSheet: MutableState<Boolean>) = newSheet.value

internal fun setNewSheet(newSheet: MutableState<Boolean>, value: Boolean) { newSheet.value = value }

private fun sortSheetOf(sortSheet: MutableState<Boolean>) = sortSheet.value

internal fun setSortSheet(sortSheet: MutableState<Boolean>, value: Boolean) { sortSheet.value = value }

private fun newFolderOf(newFolder: MutableState<Boolean>) = newFolder.value

private fun setNewFolder(newFolder: MutableState<Boolean>, value: Boolean) { newFolder.value = value }

private fun newFileOf(newFile: MutableState<Boolean>) = newFile.value

private fun setNewFile(newFile: MutableState<Boolean>, value: Boolean) { newFile.value = value }

private fun renameOf(rename: MutableState<FsEntry?>) = rename.value

private fun setRename(rename: MutableState<FsEntry?>, entry: FsEntry?) { rename.value = entry }

private fun detailsOf(details: MutableState<FsEntry?>) = details.value

private fun setDetails(details: MutableState<FsEntry?>, entry: FsEntry?) { details.value = entry }

private fun deleteOf(delete: MutableState<List<FsEntry>>) = delete.value

internal fun setDelete(delete: MutableState<List<FsEntry>>, value: List<FsEntry>) { delete.value = value }

/** Handle back inside Files: exit selection first; otherwise step up a directory. */
private fun navigateUp(
    listing: FsListing?,
    path: String,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    host: Host
) {
    // While selecting, back only leaves selection mode and empties the selection; the folder does
    // not change.
    if (selectingOf(selecting)) {
        setSelecting(selecting, false); setSelection(selection, emptySet())
    } else {
        // Prefer the listing's parent; fall back to the textual parent of the path.
        val parent = listing?.parent ?: parentPath(path)
        // Uses the parent reported with the listing when there is one, and otherwise the parent
        // computed from the path text.
        goTo(host, parent)
    }
}

/**
 * The full path of an entry in the folder path, joined by joinPath.
 */
internal fun full(path: String, e: FsEntry) = joinPath(path, e.name)

/**
 * Takes path, size, mtime and mode from the entry so file actions can run without another lookup.
 */
private fun hostFile(host: Host, path: String, e: FsEntry) =
    HostFile(host.id, full(path, e), e.size, e.mtime, "", e.mode)

/**
 * Leaves selection mode and empties the selection. pick and the delete confirmation call it before
 * their work starts.
 */
internal fun endSelection(selecting: MutableState<Boolean>, selection: MutableState<Set<String>>) {
    setSelecting(selecting, false); setSelection(selection, emptySet())
}

/**
 * Folders open in this screen; files go to the viewer through nav.
 */
internal fun openEntry(entries: List<FsEntry>, nav: Nav, host: Host, path: String, e: FsEntry) {
    if (e.dir) { goTo(host, full(path, e)); return }
    // For an image, the viewer also gets every image file in the given list, in that list's order.
    // The rows pass the sorted, filtered list, so the gallery follows the current sort and search.
    // Other kinds get an empty list.
    val images = if (
        fileKind(e.name) == FileKind.Image
    ) {
        entries
            .filter { !it.dir && fileKind(it.name) == FileKind.Image }
            .map { full(path, it) }
    } else {
        emptyList()
    }
    nav.openFile(host.id, full(path, e), images)
}

/**
 * Copies or moves each clipboard path into path. names starts as the folder's current names, so
 * copies avoid clashes and moves refuse to overwrite.
 */
internal fun paste(path: String, names: Set<String>, clip: Clipboard) {
    val dest = path
    // Names already in the destination; grows with each pasted item.
    val taken = names.toMutableSet()
    // Cleared before the transfer is queued, so the paste bar hides at once.
    clipboard = null
    Transfers.run(
        title = if (clip.move) "Moving…" else "Copying…",
        failure = if (clip.move) "Could not move" else "Could not copy"
    ) { transfer ->
        var done = 0
        try {
            // One item at a time, in clipboard order, with the title showing the current item.
            for ((i, src) in clip.paths.withIndex()) {
                var name = src.substringAfterLast('/')
                transfer.title = (if (clip.move) "Moving " else "Copying ") + name +
                    if (clip.paths.size > 1) " (${i + 1} of ${clip.paths.size})" else ""
                // Refuse to copy or move a folder into itself.
                if (dest == src || dest.startsWith("$src/"))
                    // Stops the whole paste. Items already done stay where they landed, and the
                    // finally still bumps the epoch. For example, src "/a/b" with dest "/a/b/c"
                    // ends up here.
                    throw RelayException("cannot put a folder inside itself")
                if (clip.move) {
                    // Skipped items are not counted in done.
                    if (parentPath(src) == dest) continue     // moving an item to where it already is
                    // Refuse to overwrite a name already in the destination.
                    if (name in taken) throw RelayException("“$name” already exists in this folder")
                    // A move is a rename on the same host from the old full path to the new one.
                    Repo.fsRename(clip.hostId, src, joinPath(dest, name))
                    // Added so that a later item with the same name from another folder is refused
                    // instead of overwriting this one.
                    taken += name
                } else {
                    // Pick a free name when the destination already has this one.
                    if (name in taken) name = copyName(name, taken)
                    // Two copied items named "a.txt" from different folders land as "a.txt" and "a
                    // copy.txt" when neither name was there before.
                    Repo.fsCopy(clip.hostId, src, joinPath(dest, name))
                    taken += name
                }
                // The count only includes items actually copied or moved.
                done++
            }
            // Reached only when every item succeeded or was skipped.
            Repo.say(if (clip.move) "Moved ${plural(done, "item")} here" else "Copied ${plural(done, "item")} here")
        } finally {
            // Bump the files epoch even when stopping partway through.
            filesEpoch++
        }
    }
}

/**
 * Replaces any clipboard with the full paths of the given entries, ends selection and gives a
 * haptic tick. The paste bar then appears in whichever folder of this host is open.
 */
fun pick(host: Host, h: Haptics, path: String, selecting: MutableState<Boolean>, selection: MutableState<Set<String>>, selected: List<FsEntry>, move: Boolean) {
    clipboard = Clipboard(host.id, selected.map { full(path, it) }, move)
    endSelection(selecting, selection)
    h.tick()
}

private fun openEntryAction(e: FsEntry, entries: List<FsEntry>, nav: Nav, host: Host, path: String) = openEntry(entries, nav, host, path, e)

/**
 * Opens the file straight in edit mode instead of the viewer.
 */
private fun editFileAction(nav: Nav, host: Host, e: FsEntry, path: String) = nav.openFile(host.id, full(path, e), mode = "edit")

/**
 * The session starts with the folder as its working directory.
 */
private fun startSessionAction(nav: Nav, host: Host, e: FsEntry, path: String) = nav.startSession(host.id, cwd = full(path, e))

/**
 * Setting the rename holder to the entry shows the rename sheet.
 */
private fun renameAction(e: FsEntry, renaming: MutableState<FsEntry?>) = setRename(renaming, e)

/** Copies [e] into [path] under a name not yet in [names]. */
private fun duplicate(names: Set<String>, host: Host, path: String, e: FsEntry) {
    // names is the folder's listing at the time, so "report.pdf" next to an existing "report
    // copy.pdf" becomes "report copy 2.pdf".
    val duplicate = copyName(e.name, names)
    Transfers.run(
        "Duplicating ${e.name}",
        failure = "Could not duplicate",
    ) {
        try {
            // Copies on the same host into the same folder under the new name. This works for
            // folders as well as files.
            Repo.fsCopy(host.id, full(path, e), joinPath(path, duplicate))
            Repo.say("Created $duplicate")
        } finally {
            // Bump the epoch whether or not the copy succeeded.
            filesEpoch++
        }
    }
}

/**
 * Adapts duplicate to the argument order used by the entry sheet callback.
 */
private fun duplicateAction(e: FsEntry, names: Set<String>, host: Host, path: String) = duplicate(names, host, path, e)

/**
 * Setting the details holder to the entry shows the details sheet.
 */
private fun detailsAction(e: FsEntry, target: MutableState<FsEntry?>) = setDetails(target, e)

/**
 * A rounded surface with a hairline border, lighter on dark themes and darker on light ones. Both
 * floating bars use it.
 */
@Composable
private fun ActionBar(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(fox.surfaceHigh)
        .border(
            0.5.dp,
            if (fox.isDark) Color.White.copy(0.09f) else Color.Black.copy(0.06f),
            RoundedCornerShape(26.dp),
        ).padding(12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    content = content,
)

/** "/home/user/包" 风格的可点击面包屑：点段跳到对应层，首段回 root 路径。 */
@Composable
private fun Breadcrumb(path: String, root: Pair<String, String>?, go: (String) -> Unit) {
    // The crumbs scroll sideways, so long paths stay on one line.
    val scroll = rememberScrollState()
    // Runs each time the path changes and scrolls to the end, so the deepest crumb is in view.
    LaunchedEffect(path) { scroll.animateScrollTo(scroll.maxValue) }
    // The root without a trailing slash. Root "/" and no root both give "", so the segments then
    // start from the top of the path.
    val base = root?.first?.trimEnd('/') ?: ""
    // With root ("/home/u", "Home") and the path "/home/u/docs/x", the base is "/home/u" and the
    // segments are [docs, x].
    val rest = path.removePrefix(base).trim('/').split('/').filter { it.isNotBlank() }
    Row(
        Modifier
            .horizontalScroll(scroll)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The root crumb shows the root's name, or "/" when there is no name or no root.
        val rootLabel = root?.second?.takeIf { it.isNotBlank() } ?: "/"
        // The root crumb is the current one only when the folder is the root itself.
        Crumb(
            text = rootLabel,
            last = rest.isEmpty(),
            onClick = remember(root, go) { { go(root?.first ?: "/") } }
        )
        // acc grows by one segment per crumb. In the example above the targets are "/home/u/docs"
        // and "/home/u/docs/x".
        var acc = base
        rest.forEachIndexed { i, seg ->
            acc += "/$seg"
            // Each iteration copies acc into its own val, so each click lambda keeps its own path
            // instead of the final value.
            val target = acc
            Icon(
                Icons.Rounded.ChevronRight, null,
                Modifier.size(18.dp), tint = fox.textTertiary
            )
            // Each crumb opens its own path. Only the last crumb gets the emphasized style.
            Crumb(
                text = seg,
                last = i == rest.lastIndex,
                onClick = remember(go, target) { { go(target) } }
            )
        }
    }
}

/**
 * A single breadcrumb segment. The last one uses the section style and the main text colour, and
 * the others are muted.
 */
@Composable
private fun Crumb(text: String, last: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(CircleShape)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        color = if (last) fox.text else fox.textSecondary,
        maxLines = 1,
        style = if (last) FoxType.section else FoxType.bodyMedium
    )
}

// ─── Entry actions sheet ─────────────────────────────────────────────

@Composable
private fun EntrySheet(
    e: FsEntry, host: Host, actions: FileActions, file: HostFile, onDismiss: () -> Unit,
    onOpen: () -> Unit, onEdit: () -> Unit, onSession: () -> Unit, onRename: () -> Unit,
    onDuplicate: () -> Unit, onCopy: () -> Unit, onMove: () -> Unit,
    onDetails: () -> Unit, onDelete: () -> Unit,
) {
    // A header with the entry's icon, name and metadata, then actions that differ for files and
    // folders.
    FoxSheet(onDismiss = onDismiss) {
        // Header: icon disc, name and one metadata line.
        Row(
            Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Folders get an accent-tinted disc and files a neutral one, as in the rows.
            IconDisc(
                fileIcon(e.name, e.dir), size = 48.dp,
                background = if (e.dir) fox.accent.copy(alpha = 0.16f) else fox.surfaceHigh,
                tint = if (e.dir) fox.accent else fox.textSecondary,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(e.name, style = FoxType.headline, color = fox.text,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so a folder with no mtime shows just
                // "Folder", and a file shows size, kind and age.
                val meta = listOf(
                    if (e.dir) "Folder" else formatSize(e.size),
                    if (!e.dir) kindLabel(e.name) else "",
                    if (e.mtime > 0) timeAgo(e.mtime) else "",
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, style = FoxType.label, color = fox.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Scrolls on short screens so the lower actions stay reachable.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // Only files get the shortcut row and the editor action; folders get a session action
            // instead.
            if (!e.dir) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // then closes the sheet before the action runs. Save, share and open-with need
                    // the host online.
                    Shortcut(Icons.Rounded.Download, "Save", Modifier.weight(1f),
                        enabled = host.online, onClick = then(onDismiss) { actions.save(file) })
                    Shortcut(Icons.Rounded.Share, "Share", Modifier.weight(1f),
                        enabled = host.online, onClick = then(onDismiss) { actions.share(file) })
                    Shortcut(Icons.AutoMirrored.Rounded.OpenInNew, "Open with", Modifier.weight(1f),
                        enabled = host.online, onClick = then(onDismiss) { actions.openWith(file) })
                    Shortcut(Icons.Rounded.Info, "Details", Modifier.weight(1f),
                        enabled = true, onClick = then(onDismiss, onDetails))
                }
                Spacer(Modifier.height(6.dp))
                // Open follows the same path as tapping the row: files go to the viewer, with the
                // image gallery list.
                SheetAction(Icons.Rounded.FolderOpen, "Open", then(onDismiss, onOpen))
                // Text, HTML and SVG files can be edited, and empty files
                // too (to fill them in); files over 1 MB stay view-only.
                if (isTextName(e.name) || fileKind(e.name) == FileKind.Html ||
                    fileKind(e.name) == FileKind.Svg || e.size == 0L
                ) {
                    // A file of exactly 1 MB is still editable and one byte more is not. Empty
                    // files (size 0) always pass this check.
                    val openableEdit = e.size <= WHOLE_FILE_MAX
                    // Disabled over the size limit or while the host is offline. Only the size
                    // case gets the view-only subtitle.
                    SheetAction(Icons.Rounded.EditNote, "Edit", then(onDismiss, onEdit),
                        subtitle = if (openableEdit) null else "Files over 1 MB are view-only",
                        enabled = openableEdit && host.online)
                }
            } else {
                // For a folder, Open moves this screen into it.
                SheetAction(Icons.Rounded.FolderOpen, "Open", then(onDismiss, onOpen))
                SheetAction(Icons.Rounded.PlayArrow, "Start a session here",
                    then(onDismiss, onSession), enabled = host.online)
            }
            // Rename, duplicate and delete need the host online.
            SheetAction(Icons.Rounded.Edit, "Rename", then(onDismiss, onRename),
                enabled = host.online)
            // Duplicate works for files and folders.
            SheetAction(Icons.Rounded.CopyAll, "Duplicate", then(onDismiss, onDuplicate),
                subtitle = "Make a copy in this folder", enabled = host.online)
            // Copy and move only fill the clipboard and are always enabled. Pasting is the step
            // that needs the host online.
            SheetAction(Icons.Rounded.ContentCopy, "Copy to…",
                then(onDismiss, onCopy), subtitle = "Then open the destination and paste")
            SheetAction(Icons.AutoMirrored.Rounded.DriveFileMove, "Move to…",
                then(onDismiss, onMove), subtitle = "Then open the destination and paste")
            // Files reach Details through the shortcut row above.
            if (e.dir) SheetAction(Icons.Rounded.Info, "Details",
                then(onDismiss, onDetails))
            // Shown in red. For folders, the subtitle warns that their contents go too.
            SheetAction(Icons.Rounded.DeleteOutline, "Delete", then(onDismiss, onDelete),
                subtitle = if (e.dir) "With everything inside it" else null,
                tint = fox.red, enabled = host.online)
        }
    }
}

// Tappable shortcut tile: an icon disc over a one-line caption, dimmed when disabled.
@Composable
private fun Shortcut(icon: ImageVector, label: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // The tile gives a haptic tap before its action. When disabled, bounceClick gets false and the
    // icon and label are dimmed.
    val h = rememberHaptics()
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .bounceClick(enabled, 0.92f, onClick = { h.tap(); onClick() })
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The disc uses the default background and only changes its tint when disabled.
        IconDisc(icon, size = 52.dp, tint = if (enabled) fox.text else fox.textTertiary)
        Spacer(Modifier.height(6.dp))
        Text(label, color = if (enabled) fox.text else fox.textTertiary, maxLines = 1, style = FoxType.caption)
    }
}

// Runs onDismiss before the given action.
private fun then(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = { onDismiss(); action() }

// Files clipboard: paths cut (move) or copied on a host, to paste into another folder.
internal data class Clipboard(val hostId: String, val paths: List<String>, val move: Boolean)

// Files sort order, with a full and a short label.
internal enum class SortBy(val label: String) {
    /**
     * The enum names are what gets saved under "files.sort", so renaming an entry makes a saved
     * choice fall back to NameAsc.
     */
    NameAsc("Name, A to Z"), NameDesc("Name, Z to A"),
    SizeDesc("Size, largest first"), SizeAsc("Size, smallest first"),
    DateDesc("Modified, newest first"), DateAsc("Modified, oldest first");
    /**
     * Used for the sort pill's label and to pick the icon in the sort sheet.
     */
    val short: String get() = when (this) {
        NameAsc, NameDesc -> "Name"
        SizeDesc, SizeAsc -> "Size"
        DateDesc, DateAsc -> "Date"
    }
}

/**
 * Runs through Repo.act from the new-file prompt. If the write throws, no epoch bump or navigation
 * happens.
 */
internal suspend fun createAndOpenFile(path: String, n: String, host: Host, nav: Nav) {
    // The name was already checked by badName and inView, so it is joined as given.
    val target = joinPath(path, n)
    // Create the file empty, then open it in the editor.
    Repo.fsWrite(host.id, target, ByteArray(0), false)
    // Bumped before navigation, so the new file is in the listing when the user comes back.
    filesEpoch = filesEpoch + 1
    nav.openFile(host.id, target, mode = "edit")
}

/**
 * Called after the name passed badName and the inView check. The epoch and message follow only a
 * successful mkdir.
 */
internal suspend fun createFolder(host: Host, path: String, n: String) {
    Repo.fsMkdir(host.id, joinPath(path, n))
    filesEpoch = filesEpoch + 1
    Repo.say("Created folder $n")
}

/**
 * Renames within the same folder. A failing fsRename skips both the epoch bump and the message.
 */
internal suspend fun renameEntry(host: Host, entry: FsEntry, path: String, n: String) {
    Repo.fsRename(host.id, full(path, entry), joinPath(path, n))
    filesEpoch = filesEpoch + 1
    Repo.say("Renamed to $n")
}

/**
 * Deletes each (full path, is-folder) pair in order and reports the result. It is called from the
 * delete confirmation with paths captured before the selection was cleared.
 */
internal suspend fun Transfer.deleteTargets(
    targets: List<Pair<String, Boolean>>,
    hostId: String,
) {
    // Counts deletes that returned, for the summary message.
    var done = 0
    try {
        // One delete at a time. A failure stops the loop, and the items deleted so far stay
        // deleted.
        targets.forEachIndexed { i, (p, dir) ->
            val name = p.substringAfterLast('/')
            val pos = if (targets.size > 1) " (${i + 1} of ${targets.size})" else ""
            title = "Deleting $name$pos"
            // The folder flag from the listing is passed along with each path.
            Repo.fsDelete(hostId, p, dir)
            done++
        }
        // A single target is named; several are counted. This line is reached only when every
        // delete returned, so done equals the number of targets.
        Repo.say(if (targets.size == 1) "Deleted ${targets[0].first.substringAfterLast('/')}" else "Deleted ${plural(done, "item")}")
    } finally {
        // In finally, so a delete that fails partway still refreshes the listing.
        filesEpoch = filesEpoch + 1
    }
}

/**
 * The paste bar shows what the clipboard holds, a cancel button and the paste button for the open
 * folder.
 */
@Composable
internal fun ColumnScope.FilesActionBar(c: Clipboard, path: String, names: Set<String>, host: Host) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Uses the move icon or the copy icon, matching the entry sheet's Move to and Copy to
        // actions.
        IconDisc(
            if (c.move) Icons.AutoMirrored.Rounded.DriveFileMove
            else Icons.Rounded.ContentCopy,
            size = 36.dp,
            tint = fox.accent,
            background = fox.accent.copy(alpha = 0.18f),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // One path is named by its last segment; more are counted, as in "Move 3 items".
            Text(
                "${if (c.move) "Move " else "Copy "}${
                    if (c.paths.size == 1) c.paths[0].substringAfterLast('/')
                    else "${c.paths.size} items"
                }",
                style = FoxType.section, color = fox.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                "Open the folder it should go to",
                color = fox.textSecondary, style = FoxType.caption, maxLines = 1,
            )
        }
        // Clears the shared clipboard, which hides this bar in every folder.
        CircleIcon(
            icon = Icons.Rounded.Close,
            onClick = { clipboard = null },
            contentDescription = "Cancel",
            size = 36.dp,
            background = fox.surfaceTop,
        )
    }
    // Separates the summary row from the paste button.
    Spacer(Modifier.height(10.dp))
    // Moving items into the folder they already sit in would do nothing
    val disabled = c.move && c.paths.all { parentPath(it) == path }
    // A move whose items all sit in the open folder shows "Already in this folder" and stays
    // disabled. Otherwise the button also needs the host online.
    SmallPill(
        when {
            disabled -> "Already in this folder"
            c.move -> "Move here"
            else -> "Paste here"
        },
        { paste(path, names, c) },
        Modifier.fillMaxWidth(),
        filled = true,
        icon = Icons.Rounded.ContentPaste,
        enabled = host.online && !disabled,
    )
}

/**
 * Lazy content slot for an empty folder — a [FoxCard] wrapping an [EmptyState] with a "New"
 * call-to-action.
 */
@Composable
private fun LazyItemScope.FilesEmpty(onNew: () -> Unit) {
    FoxCard(
        modifier = Modifier.padding(horizontal = 16.dp),
    ) {
        // The action reopens the same sheet as the header's New button.
        EmptyState(
            icon = Icons.Rounded.FolderOpen,
            title = "Empty folder",
            body = "Create a file or a folder, upload something, or start a session here.",
            actionLabel = "New",
            onAction = onNew,
        )
    }
}

/**
 * Lazy content slot for the search-no-match state — a [FoxCard] wrapping an [EmptyState] with a
 * "Clear filter" affordance.
 */
@Composable
private fun LazyItemScope.FilesNoMatch(query: String, onClear: () -> Unit) {
    // The action clears the search field, which shows every entry again.
    FoxCard(
        modifier = Modifier.padding(horizontal = 16.dp),
    ) {
        // trim() drops surrounding spaces from the quote, so "  log " shows “log”.
        EmptyState(
            icon = Icons.Rounded.SearchOff,
            title = "Nothing matches",
            body = "No name in this folder contains “${query.trim()}”.",
            actionLabel = "Clear filter",
            onAction = onClear,
        )
    }
}

/**
 * The retry adds one to the reload counter, so every tap produces a new value even after repeated
 * failures.
 */
@Composable
private fun LazyItemScope.FilesError(error: String?, onRetry: () -> Unit) {
    // Shows the friendly error text, or a generic line when there is none.
    FoxCard(Modifier.padding(horizontal = 16.dp)) {
        EmptyState(
            Icons.Rounded.FolderOff,
            "Cannot open this folder",
            error ?: "Something went wrong.",
            actionLabel = "Try again",
            onAction = onRetry,
        )
    }
}

/**
 * Shown below the rows when a cached listing is on screen and the last refresh failed.
 */
@Composable
private fun LazyItemScope.StaleBanner(error: String?) {
    // A null value would interpolate as the text "null".
    Text(
        "Could not refresh: $error",
        Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
        color = fox.amber,
        style = FoxType.label,
    )
}

/**
 * Leading visual of a file row: a check toggle while selecting, otherwise the entry's icon disc.
 */
@Composable
private fun FileRowIcon(picked: Boolean, e: FsEntry, selecting: Boolean) {
        // While selecting, the icon is a plain tinted circle; otherwise it is the same IconDisc
        // the entry sheet uses.
        if (selecting) {
            // Selection mode: the leading icon becomes a check toggle.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (picked) fox.accent else fox.surfaceHigh),
                contentAlignment = Alignment.Center,
            ) {
                // A picked row shows a white check on accent; an unpicked one shows its file icon,
                // muted.
                Icon(
                    imageVector = if (picked) Icons.Rounded.Check else fileIcon(e.name, e.dir),
                    contentDescription = if (picked) "Selected" else null,
                    modifier = Modifier.size(22.dp),
                    tint = if (picked) Color.White else fox.textTertiary,
                )
            }
        } else {
            // Folders are tinted with the accent colour; files are neutral.
            IconDisc(
                icon = fileIcon(e.name, e.dir),
                tint = if (e.dir) fox.accent else fox.textSecondary,
                background = if (e.dir) fox.accent.copy(alpha = 0.16f) else fox.surfaceHigh,
            )
        }
}

/**
 * Returns the long-press handler. It gives a heavy haptic, turns selection mode on and adds this
 * entry while keeping names already picked.
 */
private fun startSelection(
    entry: FsEntry,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    haptics: Haptics
): () -> Unit = {
    haptics.heavy()
    selecting.value = true
    selection.value = selection.value + entry.name
}

/**
 * Returns the tap handler. selecting is read when the tap happens, but picked was computed when
 * the row was composed, so it reflects the selection as drawn.
 */
private fun toggleOrOpen(
    entry: FsEntry,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    haptics: Haptics,
    entries: List<FsEntry>,
    open: (List<FsEntry>, Nav, Host, String, FsEntry) -> Unit,
    nav: Nav,
    host: Host,
    path: String,
    picked: Boolean,
): () -> Unit = {
    if (selecting.value) {
        // Toggles this name in or out of the selection. Other picked names stay.
        haptics.tick()
        selection.value = if (picked) selection.value - entry.name else selection.value + entry.name
    } else {
        // Outside selection, tapping opens the entry with the list passed in, which is the sorted,
        // filtered list.
        open(entries, nav, host, path, entry)
    }
}

/**
 * The trailing more button. It disappears while selecting, so a tap then only toggles the row.
 */
@Composable
private fun EntryMoreButton(
    entry: FsEntry,
    entrySheet: MutableState<FsEntry?>,
    haptics: Haptics,
    selecting: Boolean,
) {
    // Hidden in selection mode.
    if (!selecting) {
        // A tap gives a haptic and stores this entry, which makes FilesScreen show its entry
        // sheet.
        CircleIcon(
            icon = Icons.Rounded.MoreVert,
            onClick = { haptics.tap(); entrySheet.value = entry },
            size = 36.dp,
            background = Color.Transparent,
            tint = fox.textSecondary,
            contentDescription = "Actions for ${entry.name}",
        )
    }
}

/**
 * Shows the accent checkmark on the row whose [SortBy] is the active sort order.
 */
@Composable
internal fun RowScope.listRowCheck(
    sort: SortBy,
    sortState: MutableState<SortBy>,
) {
    // Compares with the holder's current value, so the check moves as soon as sort changes.
    if (sort == sortState.value) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = "Selected",
            modifier = Modifier.size(22.dp),
            tint = fox.accent,
        )
    }
}

/**
 * The title's trailing content: a host pill that opens the switcher and the hidden-files toggle.
 */
@Composable
private fun RowScope.BigTitleContent(
    hidden: State<Boolean>,
    setSwitcher: (Boolean) -> Unit,
    host: Host,
) {
    // Pill: status dot + host name, taps open the host switcher.
    Row(
        Modifier
            .height(40.dp)
            .clip(CircleShape)
            .background(fox.surface)
            .bounceClick(onClick = { setSwitcher(true) })
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Green when the host is online, grey otherwise.
        StatusDot(if (host.online) fox.green else fox.grey)
        Spacer(Modifier.width(8.dp))
        Text(host.name, color = fox.text, maxLines = 1, style = FoxType.labelBold)
    }
    Spacer(Modifier.width(8.dp))
    // hidden holds the value from the last composition, and it does not change inside this click.
    // If it was false, the pref becomes true and the message reads "Showing hidden files".
    CircleIcon(
        if (hidden.value) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
        onClick = {
            Prefs.setShowHidden(!hidden.value)
            Repo.say(if (!hidden.value) "Showing hidden files" else "Hidden files hidden")
        },
        background = fox.surface,
        tint = if (hidden.value) fox.accent else fox.text,
        contentDescription = "Hidden files",
    )
}

/** Binds [host] to [go] so it can be called with a path only. */
private fun goHost(host: Host, go: (Host, String) -> Unit): (String) -> Unit = { path -> go(host, path) }

// Bottom padding so the last row clears the system navigation bar and the app's nav bar.
@Composable
private fun tabBottomPadding() = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + NavBarSpace

/**
 * The list head: the title with the host pill and the hidden-files toggle (while selecting, the
 * count with Select all and Done), the host's roots, the breadcrumb, the search field and the
 * sort, new and upload buttons.
 */
@Composable
private fun FilesHeader(
    roots: List<RootInfo>, path: String, root: RootInfo?, host: Host, showHidden: Boolean, nav: Nav,
    entries: List<FsEntry>, switcher: Boolean, setSwitcher: (Boolean) -> Unit,
    sort: SortBy, setSort: (SortBy) -> Unit, query: String, setQuery: (String) -> Unit,
    selecting: Boolean, selection: Set<String>,
    onUpload: () -> Unit, onNew: () -> Unit, onSelectAll: () -> Unit, onDone: () -> Unit, onSort: () -> Unit,
) {
    // Keeps a State that always holds the latest value, so the toggle's click lambda reads it when
    // clicked instead of the value from when it was created.
    val hidden = rememberUpdatedState(showHidden)
    // Selection mode replaces the title with the count and the Select all and Done pills.
    if (selecting) {
        BigTitle("${selection.size} selected") {
            // Select all picks every entry in the folder, including ones the search hides.
            SmallPill("Select all", onSelectAll)
            Spacer(Modifier.width(8.dp))
            SmallPill("Done", onDone, filled = true)
        }
    } else {
        BigTitle("Files") { BigTitleContent(hidden, setSwitcher, host) }
    }
    // The host's roots (home first, as the host sends them); the one holding this folder is lit.
    if (roots.isNotEmpty()) {
        // Each root is a pill. Tapping one opens its path in this screen.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A root without a name shows its path. It is lit when it equals the deepest root
            // holding the folder.
            roots.forEach { r -> FilterPill(r.name.ifBlank { r.path }, r == root, { goTo(host, r.path) }) }
        }
    }
    // The breadcrumb receives the root as a (path, name) pair and goTo bound to this host.
    Breadcrumb(path, root?.let { it.path to it.name }, goHost(host, ::goTo))
    // The clear button appears only when the query is not empty.
    FoxField(
        value = query,
        onChange = setQuery,
        placeholder = "Search in this folder",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        leading = Icons.Rounded.Search,
        keyboardImeAction = ImeAction.Search,
        containerColor = fox.surface,
        trailing = if (query.isNotEmpty()) {
            { CircleIcon(Icons.Rounded.Close, { setQuery("") }, size = 32.dp, background = Color.Transparent, contentDescription = "Clear search") }
        } else {
            null
        },
    )
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Counts every entry in the folder, not just the ones matching the search.
        Text(plural(entries.size, "item"), Modifier.weight(1f), color = fox.textSecondary, style = FoxType.label)
        // The pill shows the short label of the current order and opens the sort sheet.
        SmallPill(sort.short, onSort, icon = Icons.Rounded.SwapVert)
        Spacer(Modifier.width(8.dp))
        // New and upload need the host online; the sort pill does not.
        SmallPill("New", onNew, icon = Icons.Rounded.Add, enabled = host.online)
        Spacer(Modifier.width(8.dp))
        CircleIcon(Icons.Rounded.UploadFile, onUpload, enabled = host.online, contentDescription = "Upload")
    }
}

/** Row-shaped placeholders until a folder's first listing arrives. */
@Composable
private fun FilesLoading() {
    // A fixed six rows, whatever the size of the folder.
    Column(Modifier.padding(horizontal = 8.dp)) { repeat(6) { SkeletonRow() } }
}

/**
 * One folder entry: a tap opens it (or toggles it while selecting), a long press starts selecting,
 * the more button opens its sheet.
 */
@Composable
private fun EntryRow(
    e: FsEntry, shown: List<FsEntry>, selection: MutableState<Set<String>>, haptics: Haptics,
    selecting: MutableState<Boolean>, host: Host, path: String, nav: Nav, entrySheet: MutableState<FsEntry?>,
) {
    // Membership is checked by name against the selection as it is now.
    val picked = e.name in selection.value
    // Long press enters selection and a tap toggles or opens. Both handlers are built anew on each
    // composition, with the row's current picked value.
    ListRow(
        e.name,
        Modifier.padding(horizontal = 8.dp),
        // A link shows where it points instead of its age.
        subtitle = listOf(
            if (e.dir) "Folder" else formatSize(e.size),
            e.link?.let { "→ $it" } ?: if (e.mtime > 0) timeAgo(e.mtime) else "",
        ).filter { it.isNotBlank() }.joinToString(" · "),
        leading = { FileRowIcon(picked, e, selecting.value) },
        trailing = { EntryMoreButton(e, entrySheet, haptics, selecting.value) },
        onLongClick = startSelection(e, selecting, selection, haptics),
        onClick = toggleOrOpen(e, selecting, selection, haptics, shown, ::openEntry, nav, host, path, picked),
    )
}

/** The selection bar: how many are picked, and copy, move or delete for all of them at once. */
@Composable
private fun ColumnScope.ActionBarContent(
    chosen: List<FsEntry>, host: Host, path: String, selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>, haptics: Haptics, onDelete: (List<FsEntry>) -> Unit,
) {
    // With nothing picked yet, the bar shows a hint instead of a count.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (chosen.isEmpty()) "Tap items to select them" else "${plural(chosen.size, "item")} selected",
            Modifier.weight(1f).padding(start = 6.dp), color = fox.text, style = FoxType.section,
        )
        // Cancel leaves selection mode without touching the clipboard.
        CircleIcon(
            Icons.Rounded.Close, { endSelection(selecting, selection) },
            size = 36.dp, background = fox.surfaceTop, contentDescription = "Cancel",
        )
    }
    // Separates the count row from the action pills.
    Spacer(Modifier.height(10.dp))
    // Copy and move fill the clipboard like the entry sheet's Copy to / Move to; the paste bar then
    // takes over.
    val some = chosen.isNotEmpty()
    // All three pills are disabled when nothing is picked, and delete also needs the host online.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copy and move call pick, which also ends selection, so this bar gives way to the paste
        // bar.
        SmallPill(
            "Copy", { pick(host, haptics, path, selecting, selection, chosen, false) }, Modifier.weight(1f),
            enabled = some, icon = Icons.Rounded.ContentCopy,
        )
        SmallPill(
            "Move", { pick(host, haptics, path, selecting, selection, chosen, true) }, Modifier.weight(1f),
            enabled = some, icon = Icons.AutoMirrored.Rounded.DriveFileMove,
        )
        // Delete hands the entries to the confirmation sheet. Selection stays on until the user
        // confirms.
        SmallPill(
            "Delete", { onDelete(chosen) }, Modifier.weight(1f),
            enabled = some && host.online, icon = Icons.Rounded.DeleteOutline, accent = fox.red,
        )
    }
}
