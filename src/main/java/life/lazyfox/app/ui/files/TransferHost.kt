/*
 * Shows running transfers from Transfers.active as rounded strips in a bottom column, and holds
 * overlayLift as Compose state. Only the first three transfers get a strip. Each strip shows the
 * title, a progress bar that is indeterminate while progress is negative, an optional detail line
 * and a cancel button that calls the transfer's cancel.
 */
package life.lazyfox.app.ui.files

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.Transfer
import life.lazyfox.app.data.Transfers
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Extra room a screen needs above the tab bar for its own bottom bar (the Files selection bar);
 * the transfer strips and the toast sit above it. Compose state, so AppRoot follows changes.
 */
var overlayLift: Dp by mutableStateOf(0.dp)

/** The running transfers as strips at the bottom, at most three (84dp each), each with a cancel button. */
@Composable
fun TransferHost(modifier: Modifier = Modifier) {
    // animateContentSize makes the column's height change smoothly as strips are added or removed.
    // Each strip is 76dp tall with 8dp between strips, so three strips take 244dp.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 12.dp).animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any transfer after the third is not drawn, and strips keep the order of
        // Transfers.active.
        Transfers.active.take(3).forEach { TransferStrip(it) }
    }
}

@Composable
private fun TransferStrip(t: Transfer) {
    // The height is fixed, so the title and detail are limited to one line each to fit. The end
    // padding is smaller because the round button supplies its own inset.
    Row(
        Modifier.fillMaxWidth().height(76.dp).clip(RoundedCornerShape(20.dp)).background(fox.surfaceTop)
            .padding(start = 16.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text the width left after the 10dp spacer and the 36dp button, which
        // keeps the button at the edge.
        Column(Modifier.weight(1f)) {
            Text(t.title, style = FoxType.labelBold, color = fox.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            // -1 means the size is not known yet.
            if (t.progress < 0f) {
                // Any negative progress shows the indeterminate bar, not only -1.
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = fox.accent, trackColor = fox.surfaceHigh)
            } else {
                // The progress is passed as a lambda, which the indicator reads when it draws.
                LinearProgressIndicator({ t.progress }, Modifier.fillMaxWidth(), color = fox.accent, trackColor = fox.surfaceHigh)
            }
            // isNotBlank also skips a detail made only of whitespace, so no empty line or gap is
            // added.
            if (t.detail.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(t.detail, style = FoxType.caption, color = fox.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(10.dp))
        CircleIcon(Icons.Rounded.Close, { t.cancel() }, size = 36.dp, contentDescription = "Cancel")
    }
}
