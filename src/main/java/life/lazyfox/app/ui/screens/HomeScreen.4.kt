package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

// A row that shows a computer icon, a small gap and the "Started on the device" caption.
@Composable
fun OriginMark(modifier: Modifier = Modifier) =
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers skip it and announce only the
        // caption beside it.
        Icon(
            imageVector = Icons.Rounded.Computer,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = fox.textTertiary,
        )
        Spacer(Modifier.width(4.dp))
        // With maxLines = 1 and the default clip overflow, a caption wider than the row is cut off
        // instead of wrapping to a second line.
        Text(
            text = "Started on the device",
            color = fox.textTertiary,
            maxLines = 1,
            style = FoxType.caption,
        )
    }
