/*
 * Builds the app's dark and light palettes and font families, and LazyfoxTheme picks one palette
 * from a mode string. The chosen palette is published in two ways: raw through LocalFox, which the
 * fox getter reads, and mapped onto a Material 3 color scheme, alongside a typography built from
 * FoxType. Code must sit inside LazyfoxTheme for fox to return the chosen palette; outside it, fox
 * returns DarkFox.
 */
package life.lazyfox.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import life.lazyfox.app.R

/** The app's palette; [isDark] tells which of DarkFox/LightFox is in use. */
@Immutable
data class FoxColors(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val surfaceTop: Color,
    val text: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val primary: Color,
    val onPrimary: Color,
    val accent: Color,
    val violet: Color,
    val green: Color,
    val amber: Color,
    val red: Color,
    val grey: Color,
    val navBar: Color,
    val codeBg: Color,
)

/**
 * Arguments are positional, so each color lands on the FoxColors field in the same position.
 * Reordering that class's fields would silently swap colors here and in LightFox.
 */
val DarkFox = FoxColors(
    true,
    Color(0xFF000000), Color(0xFF1C1C1E), Color(0xFF2C2C2E),
    Color(0xFF3A3A3C), Color(0xFFFFFFFF), Color(0xFF8E8E93),
    Color(0xFF636366), Color(0x14FFFFFF), Color(0xFFFFFFFF),
    Color(0xFF000000), Color(0xFF4F8BFF), Color(0xFF9B7BFF),
    Color(0xFF30D158), Color(0xFFFFB020), Color(0xFFFF5A52),
    Color(0xFF6E6E73), Color(0xC72A2A2E), Color(0xFF141416),
)

val LightFox = FoxColors(
    false,
    Color(0xFFF4F4F6), Color(0xFFFFFFFF), Color(0xFFECECF0),
    Color(0xFFE0E0E6), Color(0xFF16181C), Color(0xFF717780),
    Color(0xFFA3A8B0), Color(0x14000000), Color(0xFF16181C),
    Color(0xFFFFFFFF), Color(0xFF1F6BFF), Color(0xFF7B4DFF),
    Color(0xFF12A150), Color(0xFFE08A00), Color(0xFFE5342B),
    Color(0xFF9A9FA8), Color(0xD9FFFFFF), Color(0xFFF0F0F4),
)

/**
 * DarkFox is the fallback when no LazyfoxTheme sits above the reader. Because the local is static,
 * providing a new palette recomposes everything under the provider rather than only the readers.
 */
val LocalFox = staticCompositionLocalOf { DarkFox }

// Variable font files; each weight is pinned through the variation axis.
private fun inter(w: Int) = Font(
    R.font.inter, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/**
 * This function shares its name with the mono family below; Kotlin keeps functions and properties
 * in separate namespaces, so both names resolve.
 */
private fun mono(w: Int) = Font(
    R.font.jbmono, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/**
 * Inter lists weights 400 to 800, which covers every weight FoxType uses; mono lists 400, 500 and
 * 700.
 */
val Inter = FontFamily(inter(400), inter(500), inter(600), inter(700), inter(800))
val mono = FontFamily(mono(400), mono(500), mono(700))

val fox: FoxColors @Composable get() = LocalFox.current

@Composable
fun LazyfoxTheme(mode: String, content: @Composable () -> Unit) {
    // Only the exact strings dark and light force a scheme; any other value, including an empty
    // string, follows the system setting.
    val dark = when (mode) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    val c = if (dark) DarkFox else LightFox
    // Both branches map the same fields. Material's primary takes the palette's accent and
    // onPrimary is plain white, so c.primary and c.onPrimary reach only code that reads fox.
    val scheme = if (dark) darkColorScheme(
        primary = c.accent, onPrimary = Color.White, background = c.bg, onBackground = c.text,
        surface = c.surface, onSurface = c.text, surfaceVariant = c.surfaceHigh,
        onSurfaceVariant = c.textSecondary, error = c.red, outline = c.textTertiary,
        outlineVariant = c.divider, surfaceContainer = c.surface, surfaceContainerHigh = c.surfaceHigh,
        surfaceContainerHighest = c.surfaceHigh, surfaceContainerLow = c.surface,
    ) else lightColorScheme(
        primary = c.accent, onPrimary = Color.White, background = c.bg, onBackground = c.text,
        surface = c.surface, onSurface = c.text, surfaceVariant = c.surfaceHigh,
        onSurfaceVariant = c.textSecondary, error = c.red, outline = c.textTertiary,
        outlineVariant = c.divider, surfaceContainer = c.surface, surfaceContainerHigh = c.surfaceHigh,
        surfaceContainerHighest = c.surfaceHigh, surfaceContainerLow = c.surface,
    )
    // Material's default typography is used only for labelSmall, which keeps its default size and
    // spacing but switches to Inter.
    val base = Typography()
    val typography = Typography(
        displayLarge = FoxType.hero, displayMedium = FoxType.display, displaySmall = FoxType.title,
        headlineLarge = FoxType.title, headlineMedium = FoxType.headline, headlineSmall = FoxType.headline,
        titleLarge = FoxType.headline, titleMedium = FoxType.section, titleSmall = FoxType.labelBold,
        bodyLarge = FoxType.body, bodyMedium = FoxType.label, bodySmall = FoxType.caption,
        labelLarge = FoxType.labelBold, labelMedium = FoxType.caption, labelSmall = base.labelSmall.copy(fontFamily = Inter),
    )
    // The provider wraps MaterialTheme so that content sees both the raw palette and the Material
    // scheme.
    CompositionLocalProvider(LocalFox provides c) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}
