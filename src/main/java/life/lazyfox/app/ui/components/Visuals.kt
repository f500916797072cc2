/*
 * Turns session and host state, provider identities and raw numbers into colours, labels, avatar
 * badges and short display strings for the Compose UI. providerColors chooses a gradient pair from
 * the provider id and vendor. ProviderAvatar paints that pair behind an initial or a terminal
 * icon. SessionAvatar first looks up the provider's name and vendor in HostInfo and then passes
 * them to ProviderAvatar. The formatters are plain functions, but timeAgo reads the current clock,
 * so its output changes over time.
 */
package life.lazyfox.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import life.lazyfox.app.R
import life.lazyfox.app.data.Host
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Session
import life.lazyfox.app.data.shortPath
import life.lazyfox.app.ui.theme.FoxColors
import life.lazyfox.app.ui.theme.FoxType

/* ─── status visuals ─── */
fun statusColor(status: String, c: FoxColors): Color = when (status) {
    "idle" -> c.green
    "waiting" -> c.amber
    "busy", "starting" -> c.accent
    else -> c.grey
}

/**
 * Any status not listed only has its first character uppercased, so "paused" becomes "Paused" and
 * an empty status stays empty.
 */
fun statusLabel(status: String): String = when (status) {
    "idle" -> "Idle"
    "busy" -> "Working"
    "waiting" -> "Needs you"
    "exited" -> "Ended"
    "starting" -> "Starting"
    else -> status.replaceFirstChar { it.uppercase() }
}

fun providerColors(id: String?, vendor: String = ""): Pair<Color, Color> {
    // A null id becomes empty, and the vendor is joined after a space, so matching looks at both
    // strings together.
    val key = "${id.orEmpty()} $vendor".lowercase()
    fun p(a: Long, b: Long) = Color(a) to Color(b)
    // Branches are tested in order and the first substring match wins, so a key containing both
    // "openai" and "claude" gets the Anthropic pair.
    return when {
        "anthropic" in key || "claude" in key -> p(0xFFD97757, 0xFF8A3B1F)
        "mimo" in key || "xiaomi" in key -> p(0xFFFF7A1A, 0xFFB8360B)
        "deepseek" in key -> p(0xFF4D6BFE, 0xFF2334A8)
        "openai" in key || "gpt" in key -> p(0xFF19C39A, 0xFF0B6B57)
        "google" in key || "gemini" in key -> p(0xFF4C8DF6, 0xFF7A4DE8)
        "moonshot" in key || "kimi" in key -> p(0xFF6C7BFF, 0xFF2B2F7A)
        "zhipu" in key || "glm" in key -> p(0xFF3F8CFF, 0xFF123E91)
        "qwen" in key || "alibaba" in key -> p(0xFF8A63FF, 0xFF4320A8)
        "shell" in key -> p(0xFF5A5A60, 0xFF2A2A2E)
        else -> {
            // Masking the sign bit keeps the hash non-negative, so the hue falls in 0..359. The
            // second colour's hue is shifted by 28 and wrapped, so a hue of 350 pairs with 18.
            // String hashCode is deterministic, so the same key always gets the same pair.
            val hue = (key.hashCode() and 0x7fffffff) % 360
            Color.hsv(hue.toFloat(), 0.62f, 0.92f) to Color.hsv((hue + 28f) % 360f, 0.78f, 0.5f)
        }
    }
}

@Composable
fun ProviderAvatar(providerId: String?, name: String, modifier: Modifier = Modifier, size: Dp = 44.dp, vendor: String = "", shell: Boolean = false) {
    // Shell mode replaces only the id. The vendor is still appended, and the "shell" branch comes
    // late, so a vendor matching an earlier branch takes priority.
    val (a, b) = providerColors(if (shell) "shell" else providerId, vendor)
    Box(
        modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(a, b))),
        contentAlignment = Alignment.Center,
    ) {
        if (shell) {
            Icon(Icons.Rounded.Terminal, null, Modifier.size(size * 0.5f), tint = Color.White)
        } else {
            // Shows the first character of the trimmed name in uppercase, or a bullet when the
            // name is blank.
            val init = name.trim().take(1).uppercase().ifBlank { "•" }
            // The font scales with the badge, so the default 44.dp gives about 18.5sp.
            Text(init, color = Color.White, style = FoxType.section.copy(fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold))
        }
    }
}

/** Circular identity = the session's provider avatar. Shell sessions fall back to the
 * known "shell" provider. */
@Composable
fun SessionAvatar(s: Session, info: HostInfo?, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    val p = info?.provider(s.provider)
    // The label falls back from the provider's display name to the provider id and then to the
    // terminal. A null provider marks the session as a shell.
    ProviderAvatar(s.provider, p?.name ?: s.provider ?: s.terminal, modifier, size, p?.vendor ?: "", shell = s.provider == null)
}

/** The app glyph in a circular gradient badge. */
@Composable
fun FoxMark(modifier: Modifier = Modifier, size: Dp = 40.dp, tint: Color = Color.White) {
    Box(
        modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFF2A5BFF), Color(0xFFA259FF)))),
        contentAlignment = Alignment.Center,
    ) { Icon(painterResource(R.drawable.ic_fox), null, Modifier.size(size * 0.58f), tint = tint) }
}

/** Metadata line: terminal · cwd (home-relative). */
fun sessionSubtitle(s: Session, info: HostInfo?): String {
    val sh = info?.terminal(s.terminal)?.name ?: s.terminal.replaceFirstChar { it.uppercase() }
    // Blank parts are dropped so the separator never dangles at either end.
    return listOf(sh, shortPath(s.cwd, info?.home)).filter { it.isNotBlank() }.joinToString(" · ")
}

/** Host sublabel: online status, else when it was last seen. */
fun hostSubtitle(h: Host): String = when {
    h.online -> "Online"
    // A lastSeen of zero or less means the host has never been seen and falls through to
    // "Offline".
    h.lastSeen > 0 -> "Last seen ${timeAgo(h.lastSeen, long = true)}"
    else -> "Offline"
}

/* ─── formatting ─── */
fun osName(os: String): String = when (os.lowercase()) {
    "darwin", "macos" -> "macOS"
    "win32", "windows" -> "Windows"
    "linux" -> "Linux"
    "" -> "Computer"
    else -> os.replaceFirstChar { it.uppercase() }
}

fun timeAgo(ms: Long, long: Boolean = false): String {
    if (ms <= 0) return ""
    // Future timestamps are clamped to zero seconds, so they read as "now".
    val s = ((System.currentTimeMillis() - ms).coerceAtLeast(0)) / 1000
    return when {
        s < 45 -> if (long) "just now" else "now"
        // Below one minute, integer division gives 0, which is raised to 1. For example, 50
        // seconds gives "1m".
        s < 3600 -> "${(s / 60).coerceAtLeast(1)}" + if (long) " min ago" else "m"
        s < 86400 -> "${s / 3600}" + if (long) " h ago" else "h"
        // After seven days the output switches to a day-and-month date in the default locale.
        s < 86400 * 7 -> "${s / 86400}" + if (long) " d ago" else "d"
        else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ms))
    }
}

fun formatDate(ms: Long): String {
    if (ms <= 0) return ""
    return SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))
}

/**
 * Sizes use 1024-based steps, and Locale.US keeps a dot as the decimal mark, so 1536 gives "1.5
 * KB".
 */
fun formatSize(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> "%.1f KB".format(Locale.US, b / 1024.0)
    b < 1024L * 1024 * 1024 -> "%.1f MB".format(Locale.US, b / (1024.0 * 1024))
    else -> "%.2f GB".format(Locale.US, b / (1024.0 * 1024 * 1024))
}

/**
 * Integer division truncates, so 1_999_999 gives "1M" and 1_500 gives "1K".
 */
fun formatContext(n: Long): String = when {
    n >= 1_000_000 -> "${n / 1_000_000}M"
    n >= 1_000 -> "${n / 1_000}K"
    else -> n.toString()
}
