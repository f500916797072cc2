package life.lazyfox.app.ui.files

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import kotlin.math.max
import kotlin.math.min
import life.lazyfox.app.R

/**
 * Plain-text code editor: a monospace [EditText] with a line-number gutter,
 * a cursor position callback and undo/redo.
 */
class CodeEditText(ctx: Context) : EditText(ctx) {

    private val density = resources.displayMetrics.density

    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Called with (line, column), both 1-based, whenever the selection changes. */
    var onCursor: ((Int, Int) -> Unit)? = null

    /** Called after every edit, except while [load] replaces the text. */
    var onChanged: (() -> Unit)? = null

    private var loading = false

    var wrap: Boolean = true
        set(v) {
            field = v
            setHorizontallyScrolling(!v)
            requestLayout()
        }

    var numbers: Boolean = true
        set(v) {
            field = v
            applyGutter()
            invalidate()
        }

    private var gutterDigits = 0
    private var newlines = 0

    init {
        setTypeface(ResourcesCompat.getFont(ctx, R.font.jbmono))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setLineSpacing(0f, 1.25f)
        background = null
        gravity = Gravity.TOP or Gravity.START
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        setVerticalScrollBarEnabled(true)
        overScrollMode = OVER_SCROLL_NEVER
        includeFontPadding = false

        numberPaint.typeface = typeface
        numberPaint.textSize = textSize * 0.85f
        numberPaint.textAlign = Paint.Align.RIGHT

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Count the newlines about to go away, so the gutter width tracks the
                // real line count without rescanning the whole buffer on every key.
                for (i in start until start + count) if (s[i] == '\n') newlines--
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                for (i in start until start + count) if (s[i] == '\n') newlines++
                if (start < knownOffset) {
                    // An edit before the cached paragraph start shifts the numbers after it, so
                    // the cache falls back to the top of the buffer.
                    knownOffset = 0
                    knownNumber = 1
                }
            }

            override fun afterTextChanged(s: Editable) {
                applyGutter()
                if (!loading) onChanged?.invoke()
            }
        })
        applyGutter()
    }

    /** Gutter width depends on digit count, so set the padding to match the longest number. */
    private fun applyGutter() {
        // The count is newlines plus one, e.g. 150 newlines gives 151 lines and 3 digits; below 10
        // lines, room for two digits is still reserved.
        val digits = if (numbers) (newlines + 1).toString().length.coerceAtLeast(2) else 0
        // paddingTop is 0 only before the first setPadding here, which forces the initial padding
        // even when digits matches the starting 0 with numbers off.
        if (digits != gutterDigits || paddingTop == 0) {
            gutterDigits = digits
            val left = if (numbers) {
                // Numbers are right-aligned 12dp left of the text (see onDraw), leaving 10dp
                // before the widest number.
                22 * density + numberPaint.measureText("0") * digits
            } else {
                14 * density
            }
            setPadding((left).toInt(), (8 * density).toInt(), (14 * density).toInt(), (24 * density).toInt())
        }
    }

    /**
     * Applies theme colors: on API 29+ the caret is a 2dp bar in [accent], line
     * numbers use [dim], and the selection highlight is a translucent [accent].
     */
    fun setColors(text: Int, dim: Int, accent: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val caret = GradientDrawable()
            caret.setColor(accent)
            caret.setSize((2 * density).toInt(), 0)
            textCursorDrawable = caret
        }
        setTextColor(text)
        numberPaint.color = dim
        // Keeps the accent RGB and sets alpha to 0x55, about one third opaque.
        setHighlightColor((accent and 0x00FFFFFF) or 0x55000000)
    }

    /**
     * Replaces the whole text without firing [onChanged], resets the line-number
     * cache and puts the cursor at the start.
     */
    fun load(text: String) {
        // Suppresses onChanged in afterTextChanged while setText runs.
        loading = true
        // newlines is not reset: the watcher takes off the old text's newlines and adds the new.
        knownOffset = 0
        knownNumber = 1
        setText(text)
        setSelection(0)
        loading = false
    }

    fun insert(s: String) {
        // selectionStart and selectionEnd are -1 with no selection and may be reversed, hence the
        // clamp and min/max.
        val a = selectionStart.coerceAtLeast(0)
        val b = selectionEnd.coerceAtLeast(0)
        text?.replace(min(a, b), max(a, b), s)
    }

    /**
     * Incremental gutter-number cache: the number depends on the whole preceding
     * text, so instead of scanning from offset 0 on every draw, the number at a
     * known paragraph start is remembered and only the text between it and the
     * first visible line is counted. Moving backward falls back to a from-zero
     * scan for that frame.
     */
    private var knownOffset = 0
    private var knownNumber = 1

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val cb = onCursor ?: return
        val t = text ?: return
        var line = 1
        var col = 1
        // Clamped so a stale selection past the end can't index out of range.
        val end = selEnd.coerceIn(0, t.length)
        for (i in 0 until end) {
            if (t[i] == '\n') {
                line++
                col = 1
            } else {
                // Every non-newline char is one column, including tabs.
                col++
            }
        }
        cb(line, col)
    }

    override fun onDraw(canvas: Canvas) {
        val l = layout
        val t = text
        if (numbers && l != null && t != null) {
            // Converts the scroll offset to layout coordinates.
            val topLimit = scrollY - totalPaddingTop
            val first = l.getLineForVertical(topLimit.coerceAtLeast(0))
            val last = l.getLineForVertical(topLimit + height)

            // The running line number at the first visible line: resume from the
            // cache when we only moved forward, else one from-zero scan (seek/jump).
            val firstStart = l.getLineStart(first)
            var num = knownNumber
            if (firstStart >= knownOffset) {
                for (i in knownOffset until firstStart) if (t[i] == '\n') num++
            } else {
                num = 1
                for (i in 0 until firstStart) if (t[i] == '\n') num++
            }
            // Adding scrollX pins the gutter horizontally while the text scrolls sideways.
            val x = scrollX + paddingLeft - 12 * density
            for (ln in first..last) {
                val start = l.getLineStart(ln)
                // Wrapped continuation lines don't follow a '\n', so only paragraph starts get a
                // number.
                val paragraphStart = start == 0 || t[start - 1] == '\n'
                // The cache is only updated at a paragraph start, so knownNumber always matches
                // the line at knownOffset.
                if (ln == first && paragraphStart) {
                    knownOffset = start
                    knownNumber = num
                }
                if (paragraphStart) {
                    canvas.drawText(num.toString(), x, (totalPaddingTop + l.getLineBaseline(ln)).toFloat(), numberPaint)
                }
                val end = l.getLineEnd(ln)
                // A layout line ending in '\n' means the next one starts a new paragraph; the
                // bounds check guards an empty buffer.
                if (end > 0 && end <= t.length && t[end - 1] == '\n') num++
            }
        }
        // The text is drawn after the numbers, on top of them.
        super.onDraw(canvas)
    }

    fun undo() {
        onTextContextMenuItem(android.R.id.undo)
    }

    fun redo() {
        onTextContextMenuItem(android.R.id.redo)
    }
}
