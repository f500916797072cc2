/*
 * Defines the app's fixed text styles as shared TextStyle values, which code reads directly by
 * role and LazyfoxTheme maps into the Material typography. Every role uses the Inter family except
 * mono. sectionCount is derived from section, so the two always share a size.
 */
package life.lazyfox.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Direct style access by role name. */
object FoxType {
    /**
     * Negative letterSpacing in em scales with the font size. Here -0.03em at 56sp tightens each
     * glyph gap by about 1.68sp.
     */
    val hero = TextStyle(fontSize = 56.sp, fontWeight = FontWeight.W800, fontFamily = Inter, letterSpacing = (-0.03).em, lineHeight = 60.sp)
    val display = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.W800, fontFamily = Inter, letterSpacing = (-0.025).em, lineHeight = 40.sp)
    val title = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.W700, fontFamily = Inter, letterSpacing = (-0.02).em, lineHeight = 32.sp)
    val headline = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.W700, fontFamily = Inter, letterSpacing = (-0.015).em, lineHeight = 26.sp)
    val section = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.W600, fontFamily = Inter, letterSpacing = (-0.01).em, lineHeight = 22.sp)
    /** The count beside a section title: the title's size, one weight lighter. */
    val sectionCount = section.copy(fontWeight = FontWeight.W500)
    val body = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.W400, fontFamily = Inter, letterSpacing = (-0.005).em, lineHeight = 23.sp)
    val bodyMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.W500, fontFamily = Inter, letterSpacing = (-0.005).em, lineHeight = 22.sp)
    /**
     * Styles without letterSpacing keep TextStyle's unspecified spacing, so the font's or
     * surrounding style's default applies.
     */
    val label = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.W500, fontFamily = Inter, lineHeight = 19.sp)
    val labelBold = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.W600, fontFamily = Inter, lineHeight = 19.sp)
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = Inter, lineHeight = 16.sp)
    val micro = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.W600, fontFamily = Inter, letterSpacing = 0.04.em, lineHeight = 14.sp)
    val button = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.W600, fontFamily = Inter, letterSpacing = (-0.005).em, lineHeight = 20.sp)
    /**
     * The name is fully qualified because inside this object the bare name mono would resolve to
     * this property itself, not to the top-level FontFamily in Theme.kt.
     */
    val mono = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W400, fontFamily = life.lazyfox.app.ui.theme.mono, lineHeight = 19.sp)
}
