/*
 * Shows a remote host file as paged plain text, as rendered Markdown or formatted JSON, or as a
 * hex dump. TextViewer keeps a PagedText model that loads chunks as the list scrolls near either
 * edge. Rendered views instead do one capped whole-file read. HexViewer appends fixed-size chunks,
 * turning each into 8-byte rows until the end of the file or a size cap. LinesView and TextLineRow
 * draw text lines with an optional number gutter for both the paged and the formatted-JSON views.
 */
package life.lazyfox.app.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.WrapText
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DataObject
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.Numbers
import androidx.compose.material.icons.rounded.VerticalAlignBottom
import androidx.compose.material.icons.rounded.VerticalAlignTop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.ByteArrayOutputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.data.extOf
import life.lazyfox.app.data.J
import life.lazyfox.app.data.jPretty
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.session.MdBlock
import life.lazyfox.app.ui.session.MdColors
import life.lazyfox.app.ui.session.MarkdownBlock
import life.lazyfox.app.ui.session.parseMarkdown
import life.lazyfox.app.ui.theme.fox
import life.lazyfox.app.ui.theme.FoxType

private const val NL: Byte = '\n'.code.toByte()
private const val CR: Byte = '\r'.code.toByte()

// Cap for whole-file reads. Markdown and JSON rendering both need the entire source.
const val WHOLE_FILE_MAX = 1024L * 1024L

/**
 * Chooses between the rendered document, an error or loading state, and the paged source lines;
 * the first matching branch wins. The rendered flag, wrap and line numbers survive recreation
 * through rememberSaveable.
 */
@Composable
fun TextViewer(
    f: HostFile,
    onBack: () -> Unit,
    onMode: (String) -> Unit,
    // The user asked for raw text, so skip Markdown rendering and the binary warning.
    forced: Boolean = false,
    extraActions: @Composable RowScope.() -> Unit = {},
) {
    // Used only by the retry action in the error branch, which runs outside any effect.
    val scope = rememberCoroutineScope()
    // Rendered modes need the whole file, so do not offer them above the
    // same bound used for whole-file reads.
    val renderable = f.size <= WHOLE_FILE_MAX
    // A 2 MiB Markdown file gets false here, so it opens as source and offers no rendered toggle.
    val wantsMarkdown = f.kind == FileKind.Markdown && renderable && !forced
    // Only the lowercase-compared extension from extOf decides JSON; the file's contents are not
    // inspected here.
    val isJson = extOf(f.name) == "json" && renderable
    // Keyed by path, so another file starts fresh. JSON starts false because wantsMarkdown is
    // false for it, so JSON opens as written until the user asks to format it.
    val rendered = rememberSaveable(f.path) { mutableStateOf(wantsMarkdown) }
    // Not keyed by file, so wrap and numbering stay as they were when a different file is shown
    // through the same call site.
    var wrap by rememberSaveable { mutableStateOf(true) }
    var lineNumbers by rememberSaveable { mutableStateOf(true) }

    // A new model and scroll state are created per HostFile, so switching files never reuses lines
    // or scroll positions.
    val model = remember(f) { PagedText(f.hostId, f.path) }
    val listState = remember(f) { LazyListState() }

    // Non-paged rendered documents are derived from one explicitly capped read.
    var whole by remember(f) { mutableStateOf<String?>(null) }
    var wholeError by remember(f) { mutableStateOf<String?>(null) }
    var jsonLines by remember(f) { mutableStateOf<List<TextLine>?>(null) }

    LaunchedEffect(model) { model.open(0) }

    // Read the whole file once a rendered view is shown.
    LaunchedEffect(f, rendered.value) {
        // Because whole is kept across toggles, switching back to the rendered view after a
        // successful read does not read the file again.
        if (rendered.value && whole == null) {
            // Clears an earlier failure so the loading branch shows while this attempt runs.
            wholeError = null
            try {
                // Decodes with UTF-8; malformed bytes become replacement characters rather than an
                // error.
                val text = readWhole(f).toString(Charsets.UTF_8)
                if (isJson) {
                    // Format off the main thread.
                    jsonLines = withContext(Dispatchers.Default) { prettyJsonLines(text) }
                    // If the text does not parse as JSON, the viewer falls back to the source
                    // view. Later toggles still see whole set and jsonLines null, so they land on
                    // the paged lines.
                    if (jsonLines == null) {
                        Repo.say("This is not valid JSON")
                        rendered.value = false
                    }
                }
                // Stored for JSON too, so the effect does not rerun when rendered is toggled
                // later.
                whole = text
            } catch (e: RelayException) {
                // Only relay failures are caught; they feed the error branch, whose action returns
                // to the source view.
                wholeError = Repo.friendly(e.reason)
            }
        }
    }

    // Keep a small range of lines around what is on screen, including partially
    // visible rows above and below the viewport.
    LaunchedEffect(model, listState) {
        // Emits only when the item count or either visible edge index changes, so scrolling within
        // a row does not trigger paging.
        snapshotFlow {
            val info = listState.layoutInfo
            Triple(info.totalItemsCount,
                info.visibleItemsInfo.lastOrNull()?.index ?: 0,
                info.visibleItemsInfo.firstOrNull()?.index ?: 0)
        }.collect { (total, lastVisible, firstVisible) ->
            // No paging for the rendered view, an empty list or while a load is running.
            if (rendered.value || total == 0 || model.loading) return@collect
            // Pull a chunk when fewer than 60 entries lie after the last visible one, or fewer than 30
            // before the first visible one.
            when {
                // Forward paging takes priority. With 500 items and row 445 last visible, 445 >=
                // 440 calls more().
                !model.atEnd && lastVisible >= total - 60 -> model.more()
                // Only reached when forward paging did not apply. With row 30 first visible,
                // earlier() is called.
                !model.atStart && firstVisible <= 30 -> {
                    // The line the user looks at keeps its position after earlier() changed the lines.
                    val anchor = model.lines.getOrNull(listState.firstVisibleItemIndex)?.offset
                    val offPx = listState.firstVisibleItemScrollOffset
                    model.earlier()
                    // binarySearchBy assumes lines are sorted by offset; a negative result means
                    // the anchor line is gone, and the position is left alone.
                    val newIdx = if (anchor == null) -1 else model.lines.binarySearchBy(anchor) { it.offset }
                    // Restores the same row and its pixel offset at the new index, so prepended
                    // lines do not make the text jump.
                    if (newIdx >= 0 && listState.firstVisibleItemIndex != newIdx) {
                        listState.scrollToItem(newIdx, offPx)
                    }
                }
            }
        }
    }

    ViewerScaffold(
        title = f.name,
        subtitle = fileSubtitle(f),
        file = f,
        onBack = onBack,
        actions = {
            extraActions()
            if (wantsMarkdown || isJson) {
                // This top-bar toggle appears for both Markdown and JSON; the menu adds separate
                // labelled entries for each.
                CircleIcon(
                    if (rendered.value) Icons.Rounded.Code else Icons.AutoMirrored.Rounded.Article,
                    { rendered.value = !rendered.value },
                    contentDescription = if (rendered.value) "Show source" else "Show rendered",
                )
            }
            if (renderable) {
                // Editing uses the same size bound as rendered views, so files over 1 MiB show no
                // edit button.
                CircleIcon(Icons.Rounded.Edit, { onMode("edit") }, contentDescription = "Edit")
            }
        },
        menu = { close ->
            if (wantsMarkdown) {
                SheetAction(
                    icon = if (rendered.value) Icons.Rounded.Code else Icons.AutoMirrored.Rounded.Article,
                    label = if (rendered.value) "Show source" else "Show rendered",
                    onClick = { close(); rendered.value = !rendered.value },
                )
            }
            if (isJson) {
                SheetAction(
                    icon = Icons.Rounded.DataObject,
                    label = if (rendered.value) "Show as written" else "Format JSON",
                    onClick = { close(); rendered.value = !rendered.value },
                )
            }
            SheetAction(
                icon = Icons.AutoMirrored.Rounded.WrapText,
                label = if (wrap) "Do not wrap long lines" else "Wrap long lines",
                onClick = { close(); wrap = !wrap },
            )
            SheetAction(
                icon = Icons.Rounded.FormatListNumbered,
                label = if (lineNumbers) "Hide line numbers" else "Show line numbers",
                onClick = { close(); lineNumbers = !lineNumbers },
            )
            SheetAction(
                icon = Icons.Rounded.Numbers,
                label = "View as hex",
                onClick = { close(); onMode("hex") },
            )
        },
    ) {
        val text = whole
        val formatted = jsonLines
        when {
            // Error and loading come before content, so a failed or pending whole read never falls
            // through to stale paged lines.
            rendered.value && wholeError != null ->
                ViewerError("Cannot read this file", wholeError ?: "", onAction = { rendered.value = false })
            rendered.value && text == null -> ViewerLoading()
            rendered.value && wantsMarkdown && text != null -> MarkdownDocument(text)
            rendered.value && isJson && formatted != null -> {
                // The gutter is sized from the line count with a floor of three digits. For 42
                // lines it is 3, for 12345 lines it is 5.
                val digits = if (lineNumbers) formatted.size.toString().length.coerceAtLeast(3) else 0
                LinesView(formatted, rememberLazyListState(), wrap, digits)
            }
            // Reached when rendered is off, or when a rendered JSON view has no formatted lines.
            model.lines.isEmpty() && model.error != null ->
                ViewerError("Cannot read this file", model.error ?: "",
                    onAction = { scope.launch { openText(model) } })
            model.lines.isEmpty() && model.loading -> ViewerLoading()
            model.lines.isEmpty() -> ViewerError("Empty file",
                "There is nothing in ${f.name} yet.", action = "Edit", onAction = { onMode("edit") })
            // Only shown once lines exist. The forced flag bypasses it and shows whatever text was
            // decoded.
            model.binary && !forced ->
                ViewerError("This does not look like text",
                    "It contains binary data. Look at the bytes instead?",
                    action = "View as hex", onAction = { onMode("hex") })
            else -> {
                val digits = if (lineNumbers) model.digits else 0
                LinesView(model.lines, listState, wrap, digits)
                // The scrubber appears only for files bigger than one page; smaller files fit in a
                // single load.
                if (f.size > PagedText.PAGE) Scrubber(model, listState, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * A percentage scrubber docked at the bottom of the viewer. Dragging it jumps by
 * proportion.
 */
@Composable
private fun Scrubber(model: PagedText, listState: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Where we are, by proportion. Follow the scroll only when not dragging.
    val fraction by remember(model) { derivedStateOf { model.fraction(listState.firstVisibleItemIndex) } }
    val dragging = remember { mutableStateOf(false) }
    var dragFraction by remember { mutableFloatStateOf(0f) }
    // While dragging, the thumb follows the finger instead of the scroll position, so paging
    // during a drag cannot pull it back.
    val shown = if (dragging.value) dragFraction else fraction

    Row(
        modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth()
            .clip(CircleShape)
            .background(fox.surfaceHigh)
            .padding(start = 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIcon(Icons.Rounded.VerticalAlignTop, {
            scope.launch { scrubToStart(model, listState) }
        }, size = 36.dp, background = fox.surfaceHigh, contentDescription = "Start of file")
        // Truncates rather than rounds: 0.456 shows as 45%.
        Text(text = "${(shown * 100).toInt()}%", color = fox.text, style = FoxType.labelBold,
            textAlign = TextAlign.End, modifier = Modifier.width(40.dp))
        Spacer(Modifier.width(10.dp))
        FoxSlider(
            value = shown,
            onValueChange = { dragging.value = true; dragFraction = it },
            onValueChangeFinished = { v -> scope.launch { scrubSeek(model, v, listState, dragging) } },
            modifier = Modifier.weight(1f),
            height = 44.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Negative sizes are clamped to zero before formatting.
        Text(formatSize(model.size.coerceAtLeast(0)), color = fox.textSecondary, style = FoxType.caption)
        CircleIcon(Icons.Rounded.VerticalAlignBottom, {
            scope.launch { scrubToEnd(model, listState) }
        }, size = 36.dp, background = fox.surfaceHigh, contentDescription = "End of file")
    }
}

@Composable fun LinesView(
    lines: List<TextLine>, state: LazyListState,
    wrap: Boolean, digits: Int, bottomSpace: Boolean = true,
) {
    val style = FoxType.mono.copy(fontSize = 12.5.sp, lineHeight = 18.sp)
    // Roughly 7.6 dp per monospace digit plus 10 dp of padding: three digits give 32.8 dp.
    val gutterWidth = (digits * 7.6f + 10f).dp
    SelectionContainer {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .then(if (wrap) Modifier else Modifier.horizontalScroll(rememberScrollState())),
            state,
            PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp,
                bottom = if (bottomSpace) 88.dp else 16.dp),
        ) {
            // Rows are keyed by their offset, so offsets must be unique within a list. All rows
            // share content type 0 so they are recycled freely.
            items(lines.size, { lines[it].offset }, { 0 }) { index ->
                TextLineRow(lines, index, digits, wrap, style, gutterWidth)
            }
        }
    }
}

@Composable
private fun MarkdownDocument(text: String) {
    val colors =
        MdColors(fox.accent, fox.surfaceHigh, fox.text)
    // Parsing runs on a background dispatcher and restarts when text or colors change; null means
    // it has not finished.
    val blocks by produceState<List<MdBlock>?>(
        initialValue = null,
        text,
        colors,
    ) {
        value =
            withContext(Dispatchers.Default) {
                parseMarkdown(text, colors)
            }
    }
    val rendered = blocks
    // A loading indicator shows until the first parse result arrives.
    if (rendered == null) {
        ViewerLoading()
        return
    }
    SelectionContainer {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(rendered.size) { MarkdownBlock(rendered[it]) }
        }
    }
}

/**
 * Splits bytes into rows of 8, each tagged with its absolute file offset base + i. For 20 bytes at
 * base 64, rows start at 64, 72 and 80, and the last row holds 4 bytes.
 */
private fun hexRows(bytes: ByteArray, base: Long): List<HexRow> {
    val rows = ArrayList<HexRow>(bytes.size / 8 + 1)
    val sb = StringBuilder(48)
    for (i in bytes.indices step 8) {
        // One builder is reused for every row; clearing it here keeps each row's text separate.
        sb.setLength(0)
        sb.append("".format(base + i))
        for (j in 0 until 8) {
            if (i + j < bytes.size) {
                sb.append("".format(bytes[i + j].toInt() and 0xff))
            } else sb.append("   ")
        }
        sb.append(' ')
        for (j in 0 until 8) {
            // The character column stops at the real data instead of padding.
            if (i + j >= bytes.size) break
            val c = bytes[i + j].toInt() and 0xff
            // Printable ASCII from space to tilde is shown as is; every other byte becomes a
            // middle dot.
            sb.append(if (c in 0x20..0x7e) c.toChar() else '\u00b7')
        }
        rows.add(HexRow(base + i, sb.toString()))
    }
    return rows
}

@Composable
fun HexViewer(f: HostFile, onBack: () -> Unit, onMode: (String) -> Unit) {
    // Rows only grow by appending; the file offset is the list key and increases from chunk to
    // chunk.
    val rows = remember(f) { mutableStateListOf<HexRow>() }
    val nextOffset = remember(f) { mutableLongStateOf(0L) }
    var eof by remember(f) { mutableStateOf(false) }
    var loading by remember(f) { mutableStateOf(false) }
    var error by remember(f) { mutableStateOf<String?>(null) }
    val listState = remember(f) { LazyListState() }

    // The guard prevents overlapping loads from the first-page effect, the scroll trigger and the
    // retry button, and stops once eof is set.
    val load: suspend () -> Unit = {
        if (!loading && !eof) {
            loading = true
            try {
                val chunk = Repo.fsReadChunk(f.hostId, f.path, nextOffset.longValue, HEX_PAGE)
                // Rows are built from the offset before it advances, so each chunk's rows carry
                // the right absolute positions.
                val p = withContext(Dispatchers.Default) { hexRows(chunk.bytes, nextOffset.longValue) }
                rows.addAll(p)
                nextOffset.longValue += chunk.bytes.size
                // Loading stops when the relay reports the end, returns nothing, or the total
                // reaches HEX_MAX. With 64 KiB pages that is 128 chunks.
                eof = chunk.eof || chunk.bytes.isEmpty() || nextOffset.longValue >= HEX_MAX
                // Clearing the error on success means a later retry that works hides the error
                // view.
                error = null
            } catch (e: RelayException) {
                error = Repo.friendly(e.reason)
            } finally { loading = false }
        }
    }

    // First page.
    LaunchedEffect(f) { load() }

    // Near the bottom → next page.
    LaunchedEffect(f, listState) {
        snapshotFlow {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            Pair(last?.index ?: 0, listState.layoutInfo.totalItemsCount)
        }.collect {
            // Requires existing rows so the first page comes only from the initial load. Loads
            // again within 40 rows of the end; one 64 KiB chunk yields 8192 rows.
            if (!loading && !eof && rows.isNotEmpty() && it.first + 40 >= it.second) load()
        }
    }

    val scope = rememberCoroutineScope()
    ViewerScaffold(
        title = f.name,
        subtitle = "${formatSize(f.size)} · Hex",
        file = f,
        onBack = onBack,
        menu = { close ->
            SheetAction(
                icon = Icons.AutoMirrored.Rounded.Article,
                label = "View as text",
                onClick = { close(); onMode("text") },
            )
        },
    ) {
        when {
            // Errors show only while no rows exist; a failure after some pages keeps the rows
            // already loaded on screen.
            rows.isEmpty() && error != null -> ViewerError("Cannot read this file", error ?: "",
                onAction = { scope.launch { load() } })
            rows.isEmpty() && !eof -> ViewerLoading()
            rows.isEmpty() -> ViewerError("Empty file", "${f.name} has no bytes in it.")
            else -> {
                SelectionContainer {
                    LazyColumn(Modifier.fillMaxSize(), listState,
                        PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp,
                            bottom = 16.dp)) {
                        items(rows.size, { rows[it].offset }, { 0 }) { RowLine(rows[it]) }
                    }
                }
            }
        }
    }
}

private const val HEX_PAGE = 64 * 1024
// Cap on how many bytes the hex view loads.
private const val HEX_MAX = 8L * 1024 * 1024

/** Reads the file as raw bytes, at most one byte past [limit]. */
suspend fun readWhole(f: HostFile, limit: Long = WHOLE_FILE_MAX): ByteArray {
    val out = ByteArrayOutputStream()
    // Asks for one byte beyond the limit, so a result longer than limit shows the file was larger
    // than the cap.
    Repo.fsReadTo(f.hostId, f.path, out, limit + 1)
    return out.toByteArray()
}

/**
 * Splits on LF and trims a trailing CR, but counts the raw length plus one for the next offset.
 * For "ab\r\ncd" the lines are "ab" at 0 and "cd" at 4, numbered from 1; a trailing newline yields
 * a final empty line.
 */
internal fun staticLines(text: String): List<TextLine> {
    var offset = 0L
    var line = 1
    return text.split('\n').map { raw ->
        val result = TextLine(offset, raw.trimEnd('\r'), line, cont = false)
        offset += raw.length + 1L
        line++
        result
    }
}

internal val EMPTY = ByteArray(0)

/** Pretty-prints [text] as JSON into static lines; null = not JSON (plain text). */
internal suspend fun prettyJsonLines(text: String): List<TextLine>? = try {
  val tree = J.parseToJsonElement(text)
  staticLines(jPretty.encodeToString(JsonElement.serializer(), tree))
} catch (e: Throwable) { null }

/** One hex dump row: its file offset (the list key) and the formatted text. */
class HexRow(val offset: Long, val text: String)

@Composable
private fun RowLine(row: HexRow) {
    /**
     * Each row is kept on one line so the dump columns stay aligned on narrow screens.
     */
    Text(row.text, style = FoxType.mono.copy(fontSize = 12.5.sp, lineHeight = 18.sp), color = fox.text, softWrap = false, maxLines = 1)
}

/** One text line: the number gutter (blank for continuation pieces) and the text itself. */
@Composable
private fun TextLineRow(lines: List<TextLine>, index: Int, digits: Int, wrap: Boolean, style: TextStyle, gutterWidth: Dp) {
    val line = lines[index]
    Row {
        if (digits > 0) {
            Text(
                if (line.number > 0) line.number.toString() else "",
                Modifier.width(gutterWidth).padding(end = 10.dp),
                color = fox.textTertiary, style = style, textAlign = TextAlign.End,
            )
        }
        Text(line.text, color = fox.text, style = style, softWrap = wrap)
    }
}
