/*
 * Lists the block kinds that Markdown text is split into for rendering: styled text blocks, list
 * items with marker, indent and optional checkbox, raw code with its language, tables and a plain
 * rule.
 */
package life.lazyfox.app.ui.session

import androidx.compose.ui.text.AnnotatedString

/**
 * Being sealed, an exhaustive when expression over MdBlock must handle every kind listed here.
 */
sealed interface MdBlock {
    /** 段落. */
    data class Para(val text: AnnotatedString) : MdBlock
    /** 标题. */
    data class Heading(val level: Int, val text: AnnotatedString) : MdBlock
    /** 引用块. */
    data class Quote(val text: AnnotatedString) : MdBlock
    /** 列表项. */
    data class Bullet(
        val indent: Int,
        val marker: String,
        val text: AnnotatedString,
        val checked: Boolean?,
    ) : MdBlock
    /** 代码块, lang 为语言名. */
    data class Code(val lang: String, val code: String) : MdBlock
    /** 表格; widths 为各列宽度. */
    data class Table(
        val header: List<AnnotatedString>,
        val rows: List<List<AnnotatedString>>,
        val widths: List<Int>,
    ) : MdBlock
    /** 水平分隔线. */
    data object Rule : MdBlock
}
