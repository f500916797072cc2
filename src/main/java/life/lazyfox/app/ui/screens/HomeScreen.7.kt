package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.HostInfo
import life.lazyfox.app.data.Provider
import life.lazyfox.app.ui.components.Tag
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.formatContext
import life.lazyfox.app.ui.components.providerColors
import life.lazyfox.app.ui.theme.FoxType

// Provider card of the home screen: a tile that shows a provider's colours,
// name, detail, models and the capability tags it offers.
@Composable
private fun ProviderCard(p: Provider, info: HostInfo?, onClick: () -> Unit) {
    val (a, b) = providerColors(p.id, p.vendor)
    val caps = p.models.map { it.caps }
    Column(
        Modifier
            .size(width = 288.dp, height = 176.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(a, b)))
            .bounceClick(scale = 0.97f, onClick = onClick)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Blank vendor shows the provider name instead, so the heading is never empty unless
            // both are blank.
            Text((if (p.vendor.isBlank()) p.name else p.vendor).uppercase(), style = FoxType.micro,
                color = Color.White.copy(0.75f), modifier = Modifier.weight(1f))
            p.terminals.forEach { t ->
                Spacer(Modifier.width(6.dp))
                // Falls back to the raw terminal id when no host info is loaded or the host does
                // not know that terminal.
                Tag(info?.terminal(t)?.name ?: t, bg = Color.White.copy(0.18f), fg = Color.White)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Blank name falls back to the id.
        Text(p.name.ifBlank { p.id }, style = FoxType.title, color = Color.White,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (p.detail.isNotBlank()) {
            Text(p.detail, style = FoxType.label, color = Color.White.copy(0.78f),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Takes the leftover height of the fixed 176 dp card, so the model line and tags always
        // sit at the bottom however many header lines appear above.
        Spacer(Modifier.weight(1f))
        // Up to two model names, plus a count of the rest
        val names = p.models.take(2).joinToString(" · ") { it.label } +
            if (p.models.size > 2) "  +${p.models.size - 2}" else ""
        // Over an empty model list this is 0, and the suffix below needs ctx > 0 and exactly one
        // model. So the context shown is always that single model's own value, never a maximum
        // across several.
        val ctx = p.models.maxOfOrNull { it.context } ?: 0L
        Text(
            names.ifBlank { "No models reported" } +
                if (ctx > 0 && p.models.size == 1) "  ·  ${formatContext(ctx)} context" else "",
            style = FoxType.labelBold, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            val chipBg = Color.White.copy(0.18f)
            // A tag for each capability any model offers; none at all means text only
            if (caps.any { it.image }) Tag("Image", bg = chipBg, fg = Color.White, icon = Icons.Rounded.Image)
            if (caps.any { it.pdf })   Tag("PDF", bg = chipBg, fg = Color.White, icon = Icons.Rounded.PictureAsPdf)
            if (caps.any { it.audio }) Tag("Audio", bg = chipBg, fg = Color.White, icon = Icons.Rounded.AudioFile)
            if (caps.any { it.video }) Tag("Video", bg = chipBg, fg = Color.White, icon = Icons.Rounded.Videocam)
            // none() is true for an empty list, so a provider with no models still gets "Text
            // only" next to "No models reported".
            if (caps.none { it.image || it.pdf || it.audio || it.video }) {
                Tag("Text only", bg = chipBg, fg = Color.White)
            }
        }
    }
}
