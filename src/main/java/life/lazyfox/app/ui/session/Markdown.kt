/*
 * Turns Markdown-style text into a list of MdBlock values and draws them with Jetpack Compose.
 * parseMarkdown walks the text line by line and decides which kind of block each run of lines
 * forms. It passes the text inside each block through inline, which builds an AnnotatedString with
 * styles and link annotations through the recursive appendInline. Markdown remembers the parsed
 * blocks, keyed on the text and on an MdColors built from the theme, and hands each block to
 * MarkdownBlock. MarkdownBlock sends code and table blocks on to CodeBlock and TableBlock. Span
 * colours are fixed at parse time, so a colour change only shows once MdColors differs and the
 * text is parsed again.
 */
package life.lazyfox.app.ui.session

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.delay
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox
import life.lazyfox.app.ui.theme.mono

/**
 * Characters that appendInline accepts after a backslash; before any other character the backslash
 * is appended as ordinary text.
 */
private const val ESCAPABLE = ""

/** The colours inline spans need; a data class, so it can key remember and produceState. */
data class MdColors(val accent: Color, val codeBg: Color, val codeFg: Color)

/* ── block parser ────────────────────────────────────────────────────────── */

private val listRe = Regex("")
/**
 * Group 1's length becomes the heading level and group 2 becomes its text.
 */
private val headingRe = Regex("")
private val ruleRe = Regex("")
/**
 * Group 1 is the fence string that a later line must start with to close the block; group 2
 * becomes the block's language.
 */
private val fenceRe = Regex("")

/**
 * Tested against the line after a candidate header row; the table branch also demands a '-' in
 * that line.
 */
private val tableSepRe = Regex("")

/**
 * Makes one pass with index i; each branch consumes its own lines, advances i and continues, so
 * branch order sets precedence: fence, blank, heading, rule, quote, table, list item, and finally
 * plain text, which joins the open paragraph. Every non-paragraph branch flushes the pending
 * paragraph first, keeping the blocks in source order.
 */
fun parseMarkdown(src: String, c: MdColors): List<MdBlock> {
    val out = ArrayList<MdBlock>()
    /**
     * CRLF is normalised so no trailing carriage return reaches the per-line matching.
     */
    val lines = src.replace("\r\n", "\n").split("\n")
    val para = StringBuilder()

    /**
     * Emits the pending paragraph only if it holds non-whitespace, then clears it, so repeated
     * calls between blocks add nothing.
     */
    fun flushPara() {
        if (para.isNotBlank()) out.add(MdBlock.Para(inline(para.toString().trim(*charArrayOf()), c)))
        para.setLength(0)
    }

    /**
     * Cell counts may differ from the header's; the table branch pads short rows with empty cells
     * and drops extra ones.
     */
    fun cells(l: String): List<String> = l.trim()
        .removePrefix("").removeSuffix("")
        .split(*charArrayOf()).map { it.trim() }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]

        // fenced code block
        // A match without the fence's groups (as a blank line gives) is not a fence.
        val fenceMatch = fenceRe.matchEntire(line)?.takeIf { it.groupValues.size > 2 }
        if (fenceMatch != null) {
            flushPara()
            // The body ends at the first later line whose trimmed start begins with this same
            // fence string.
            val fence = fenceMatch.groupValues[1]
            val code = StringBuilder()
            // Skips the opening fence line.
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith(fence)) {
                code.append(lines[i]).append('\n'); i++
            }
            // Steps past the closing fence; if none was found, the block runs to the end of input
            // and i ends past lines.size, which the outer loop's bound tolerates.
            i++
            out.add(MdBlock.Code(fenceMatch.groupValues[2], code.toString().trimEnd('\n')))
            continue
        }
        // Comes after the fence test because the guard on the fence match turns away a blank line.
        if (line.isBlank()) { flushPara(); i++; continue }

        val heading = headingRe.matchEntire(line)
        if (heading != null) {
            // Level is the length of group 1; MarkdownBlock styles levels 1 to 3 separately and
            // treats every higher level alike.
            flushPara(); out.add(MdBlock.Heading(heading.groupValues[1].length, inline(heading.groupValues[2], c))); i++
            continue
        }

        if (ruleRe.matches(line)) { flushPara(); out.add(MdBlock.Rule); i++; continue }

        // Consecutive matching lines are gathered into one quote, each stripped of its prefix and
        // one space, then rendered as a single AnnotatedString.
        if (line.trimStart().startsWith("")) {
            flushPara()
            val q = StringBuilder()
            while (i < lines.size && lines[i].trimStart().startsWith("")) {
                q.append(lines[i].trimStart().removePrefix("").removePrefix(" ")).append('\n'); i++
            }
            out.add(MdBlock.Quote(inline(q.toString().trimEnd(*charArrayOf()), c)))
            continue
        }

        // table: header row, separator row, then body rows until a
        // non-table line.
        if (line.contains('|') && i + 1 < lines.size && tableSepRe.matches(lines[i + 1]) && lines[i + 1].contains('-')) {
            // The separator row must follow directly, so a lone line containing a pipe stays
            // paragraph text.
            flushPara()
            val header = cells(line)
            // Skips the header and the separator row.
            i += 2
            val rows = ArrayList<List<String>>()
            // Body rows end at the first blank line or the first line without a pipe.
            while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                rows.add(cells(lines[i])); i++
            }
            // Width is the longest raw character count in each column before inline styling.
            // Example: header "Name" (4) with cells "Al" and "Bartholomew" gives 11, which
            // TableBlock turns into 139 dp.
            val widths = header.indices.map { col ->
                max(header[col].length, rows.maxOfOrNull { it.getOrNull(col)?.length ?: 0 } ?: 0)
            }
            out.add(MdBlock.Table(
                header = header.map { inline(it, c) },
                rows = rows.map { r -> header.indices.map { col -> inline(r.getOrNull(col) ?: "", c) } },
                widths = widths,
            ))
            continue
        }

        val m = listRe.matchEntire(line)
        if (m != null) {
            flushPara()
            // Tabs count as four spaces and every two spaces add one level: 4 spaces gives 2, 3
            // spaces gives 1; the result is capped at 6 when the block is built.
            val indent = m.groupValues[1].replace("\t", "    ").length / 2
            var body = m.groupValues[3]
            // True or false for the two task prefixes, each of which has its first four characters
            // dropped, with the second compared case-insensitively; null for an ordinary item.
            val checked = when {
                body.startsWith("") -> { body = body.drop(4); false }
                body.startsWith("", ignoreCase = true) -> { body = body.drop(4); true }
                else -> null
            }
            // fold hanging indented continuation lines into the item
            val buf = StringBuilder(body)
            // Following lines join the item with a newline, trimmed, while they are non-blank,
            // start with a space, and are neither a new list item nor a fence.
            i++
            while (i < lines.size && lines[i].isNotBlank() && lines[i].startsWith(" ")
                && listRe.matchEntire(lines[i]) == null && fenceRe.matchEntire(lines[i]) == null) {
                buf.append('\n').append(lines[i].trim()); i++
            }
            val ordinal = m.groupValues[2]
            // A one-character ordinal maps to a fixed marker; longer ordinals such as "3)" become
            // "3.".
            val marker = if (ordinal.length == 1) "" else ordinal.replace(')', '.')
            out.add(MdBlock.Bullet(indent.coerceAtMost(6), marker, inline(buf.toString(), c), checked))
            continue
        }

        // Plain lines join the open paragraph with a newline, with trailing spaces removed.
        if (para.isNotEmpty()) para.append('\n')
        para.append(line.trimEnd())
        i++
    }
    /**
     * Emits the paragraph still pending at the end of input.
     */
    flushPara()
    return out
}

/* ── inline parser ───────────────────────────────────────────────────────── */

/** Inline markdown → [AnnotatedString]: code spans, bold, italic, strikethrough,
 *  [text](url) links, bare http(s) URLs and backslash escapes. */
fun inline(s: String, c: MdColors): AnnotatedString {
    val b = AnnotatedString.Builder()
    appendInline(b, s, c, depth = 0)
    return b.toAnnotatedString()
}

/**
 * Makes one left-to-right pass. Each construct either appends a styled span and jumps past its
 * closing marker, or, when no valid close exists, appends its opening characters literally and
 * moves on, so malformed input neither throws nor stalls. Nested content recurses on the inner
 * substring with depth + 1. At depth 6 and beyond, the bold, strikethrough and italic checks are
 * skipped, so those markers fall through to literal text.
 */
private fun appendInline(b: AnnotatedString.Builder, s: String, c: MdColors, depth: Int) {
    var i = 0
    val n = s.length
    while (i < n) {
        val ch = s[i]
        // escape
        if (ch == '\\' && i + 1 < n && s[i + 1] in ESCAPABLE) { b.append(s[i + 1]); i += 2; continue }

        // inline code span (runs are literal)
        if (ch == '`') {
            // Counts the opening backtick run and searches for the close after it; with no close,
            // the whole run is appended literally and scanning resumes after it.
            var run = 1
            while (i + run < n && s[i + run] == '`') run++
            val close = s.indexOf("".repeat(run), i + run)
            if (close < 0) { b.append(s, i, i + run); i += run; continue }
            b.withStyle(SpanStyle(color = c.codeFg, fontFamily = mono, fontSize = 14.sp, background = c.codeBg)) {
                // The content is trimmed and its newlines become spaces, so a span stays on one
                // visual line.
                append(""); append(s.substring(i + run, close).trim().replace('\n', ' ')); append("")
            }
            // Resumes after the closing run.
            i = close + run
            continue
        }

        // bold
        // A two-char marker needs two chars left.
        if (depth < 6 && i + 2 <= n && (s.startsWith("", i) || s.startsWith("", i))) {
            // The close is the next occurrence of the same two characters; close > i + 2 rejects
            // empty content, and one of the two marker forms also needs a preceding character that
            // is not a letter or digit.
            val marker = s.substring(i, i + 2)
            val close = s.indexOf(marker, i + 2)
            if (close > i + 2 && (marker != "" || !word(s.getOrNull(i - 1)))) {
                b.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    appendInline(this, s.substring(i + 2, close), c, depth + 1)
                }
                i = close + 2
                continue
            }
            // An unmatched or empty pair is appended whole and both characters are skipped, so
            // they are not read again as two italic markers.
            b.append(marker); i += 2; continue
        }

        // strikethrough; unclosed markers stay literal
        if (depth < 6 && s.startsWith("", i)) {
            // close <= i + 2 covers both a missing close (-1) and empty content.
            val close = s.indexOf("", i + 2)
            if (close <= i + 2) { b.append(""); i += 2; continue }
            b.withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                appendInline(this, s.substring(i + 2, close), c, depth + 1)
            }
            i = close + 2
            continue
        }

        // italic * or _   (with the depth check, else fall to literal)
        if (depth < 6 && (ch == '*' || ch == '_')) {
            val next = s.getOrNull(i + 1)
            // The opener must be followed by non-whitespace, and an underscore must not follow a
            // letter or digit, so "snake_case" stays literal.
            if (next != null && !next.isWhitespace() && (ch != '_' || !word(s.getOrNull(i - 1)))) {
                var j = i + 1
                var close = -1
                // Searches for the next same character that follows non-whitespace, is not
                // doubled, and, for an underscore, is not followed by a letter or digit. Example:
                // "*a b*" with i = 0 finds k = 4, where s[3] is 'b' and k > 1, so "a b" is italic.
                // s[k - 1] is always in range because k >= i + 1.
                while (j < n) {
                    val k = s.indexOf(ch, j)
                    if (k < 0) break
                    val ok = !s[k - 1].isWhitespace()
                        && (s.getOrNull(k + 1) == null || s.getOrNull(k + 1) != ch)
                        && (ch != '_' || !word(s.getOrNull(k + 1)))
                    if (ok && k > i + 1) { close = k; break }
                    j = k + 1
                }
                if (close > i) {
                    b.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                        appendInline(this, s.substring(i + 1, close), c, depth + 1)
                    }
                    i = close + 1
                    continue
                }
            }
            // No valid close, or a failed opener test: the marker is kept as text.
            b.append(ch); i++; continue
        }

        // [label](url)
        if (ch == '[') {
            val rb = s.indexOf(']', i + 1)
            // The label runs to the first ']', which must be followed directly by '(', and the
            // target runs to the next ')'.
            if (rb > i && s.getOrNull(rb + 1) == '(') {
                val rp = s.indexOf(')', rb + 2)
                if (rp > 0) {
                    // Only the text before the first space is kept, so a trailing title is
                    // dropped.
                    val url = s.substring(rb + 2, rp).substringBefore(' ').trim()
                    // The label is parsed again, so it can carry its own emphasis.
                    link(b, url, c) { appendInline(this, s.substring(i + 1, rb), c, depth + 1) }
                    i = rp + 1
                    continue
                }
            }
            b.append(ch); i++; continue
        }

        // bare URL
        if ((s.startsWith("https://", i) || s.startsWith("http://", i)) && !word(s.getOrNull(i - 1))) {
            var j = i
            while (j < n && !s[j].isWhitespace() && s[j] !in "") j++
            while (j > i && s[j - 1] in "") j--
            val url = s.substring(i, j)
            link(b, url, c) { append(url) }
            i = j
            continue
        }

        b.append(ch); i++
    }
}

private fun word(ch: Char?): Boolean = ch != null && ch.isLetterOrDigit()

/** Append [body] wrapped as a tappable link with [url], else plain accent text. */
private fun link(
    b: AnnotatedString.Builder,
    url: String,
    c: MdColors,
    body: AnnotatedString.Builder.() -> Unit,
) {
    // Only http, https and mailto targets become tappable LinkAnnotation.Url spans; any other
    // target, such as a relative path, still shows its body in the accent colour but with no link.
    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
        val ann = LinkAnnotation.Url(
            url,
            TextLinkStyles(SpanStyle(color = c.accent, textDecoration = TextDecoration.Underline)),
        )
        b.withLink(ann) { body() }
    } else {
        b.withStyle(SpanStyle(color = c.accent)) { body() }
    }
}

/* ── composables ─────────────────────────────────────────────────────────── */

/** Renders [text] as Markdown. */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier, color: Color = fox.text) {
    // A new MdColors is built on every composition, but data-class equality lets remember reuse
    // the parse until the text or a colour changes. The color parameter is not part of the key,
    // because MarkdownBlock applies it only at draw time.
    val colors = MdColors(accent = fox.accent, codeBg = fox.surfaceHigh, codeFg = fox.text)
    val blocks = remember(text, colors) { parseMarkdown(text, colors) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEach { MarkdownBlock(it, color) }
    }
}

@Composable
fun MarkdownBlock(b: MdBlock, color: Color = fox.text) {
    when (b) {
        is MdBlock.Para -> Text(b.text, color = color, style = FoxType.body)
        is MdBlock.Heading -> {
            val style = when (b.level) {
                // Level 1 gets enlarged title type; levels 4 and above share one semibold body
                // style.
                1 -> FoxType.title.copy(fontSize = 23.sp, lineHeight = 29.sp)
                2 -> FoxType.headline
                3 -> FoxType.section
                else -> FoxType.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            }
            // Levels 1 and 2 get extra top space to separate sections.
            Text(b.text, style = style, color = color, modifier = Modifier.padding(top = if (b.level <= 2) 6.dp else 2.dp))
        }
        is MdBlock.Code -> CodeBlock(b.lang, b.code)
        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The row's height is the text's intrinsic minimum, so fillMaxHeight makes the 3 dp
            // bar exactly as tall as the quote.
            Box(Modifier.width(3.dp).fillMaxHeight().clip(CircleShape).background(fox.surfaceTop))
            Spacer(Modifier.width(12.dp))
            Text(b.text, color = fox.textSecondary, style = FoxType.body)
        }
        is MdBlock.Bullet -> Row(Modifier.padding(start = (b.indent * 18).dp)) {
            // A task item shows a check mark in place of its list marker. The row's start padding,
            // 18 dp per level, indents it, so level 6 sits 108 dp in. Markers longer than two
            // characters, such as "12.", get a 30 dp slot instead of 22 dp.
            val mark = when (b.checked) { true -> ""; false -> ""; null -> b.marker }
            Text(
                mark,
                style = FoxType.body.copy(fontWeight = if (b.marker == "") FontWeight.Bold else FontWeight.Medium),
                color = if (b.checked == true) fox.green else fox.textSecondary,
                modifier = Modifier.width(if (b.marker.length > 2) 30.dp else 22.dp),
            )
            Text(b.text, color = color, style = FoxType.body)
        }
        is MdBlock.Table -> TableBlock(b, color)
        MdBlock.Rule -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(fox.divider))
    }
}

/** Horizontally-scrolling table: shaded header row, divider lines between rows. */
@Composable
private fun TableBlock(t: MdBlock.Table, color: Color) {
    // Character width becomes dp as chars × 9 + 40, clamped to 72..300: 3 characters gives 67 and
    // rises to 72, 11 gives 139, and 40 gives 400 and drops to 300.
    val cellWidth = t.widths.map { (it * 9 + 40).coerceIn(72, 300).dp }
    Column(
        Modifier
            .horizontalScroll(rememberScrollState())
            .clip(RoundedCornerShape(14.dp))
            .background(fox.surface),
    ) {
        Row(Modifier.background(fox.surfaceHigh)) {
            t.header.forEachIndexed { i, h ->
                Text(h, style = FoxType.labelBold, color = color,
                    modifier = Modifier.width(cellWidth[i]).padding(horizontal = 12.dp, vertical = 9.dp))
            }
        }
        t.rows.forEach { row ->
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(fox.divider))
            Row {
                row.forEachIndexed { i, cellText ->
                    Text(cellText, style = FoxType.label.copy(fontWeight = FontWeight.Normal), color = color,
                        modifier = Modifier.width(cellWidth.getOrElse(i) { 120.dp }).padding(horizontal = 12.dp, vertical = 9.dp))
                }
            }
        }
    }
}

/** Fenced code block: monospace, horizontally scrollable, with a language tag
 *  and a copy button. */
@Composable
fun CodeBlock(lang: String, code: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val h = rememberHaptics()
    // copied drives the icon, tint and label; the effect keyed on it restarts when it turns true,
    // waits 1600 ms and resets it, and leaving composition cancels the wait.
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) { if (copied) { delay(1600); copied = false } }

    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(fox.codeBg),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank language shows "code".
            Text(lang.ifBlank { "code" }, style = FoxType.micro, color = fox.textTertiary, modifier = Modifier.weight(1f))
            Row(
                Modifier.clip(CircleShape).bounceClick {
                    // Copies first, then ticks the haptics, then flips copied, which starts the
                    // reset timer.
                    copyText(ctx, code); h.tick(); copied = true
                }.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                    contentDescription = "Copy", modifier = Modifier.size(14.dp),
                    tint = if (copied) fox.green else fox.textSecondary,
                )
                Spacer(Modifier.width(5.dp))
                Text(if (copied) "Copied" else "Copy", style = FoxType.micro, color = if (copied) fox.green else fox.textSecondary)
            }
        }
        // Inside horizontalScroll the text is measured without a width limit, so long lines scroll
        // sideways instead of wrapping.
        Text(
            code,
            style = FoxType.mono,
            color = fox.text,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 2.dp, end = 14.dp, bottom = 14.dp),
        )
    }
}

fun copyText(ctx: Context, text: String) {
    // The system service is cast straight to ClipboardManager, and setPrimaryClip replaces the
    // current primary clip with the text as a plain-text ClipData.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("", text))
}
