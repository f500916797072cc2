package life.lazyfox.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/** "/home/user/包" 风格的可点击面包屑：点段跳到对应层，首段回 root 路径。 */
@Composable
private fun Breadcrumb(path: String, root: Pair<String, String>?, go: (String) -> Unit) {
    val scroll = rememberScrollState()
    LaunchedEffect(path) { scroll.animateScrollTo(scroll.maxValue) }
    val base = root?.first?.trimEnd('/') ?: ""
    val rest = path.removePrefix(base).trim('/').split('/').filter { it.isNotBlank() }
    Row(
        Modifier
            .horizontalScroll(scroll)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val rootLabel = root?.second?.takeIf { it.isNotBlank() } ?: "/"
        Crumb(
            text = rootLabel,
            last = rest.isEmpty(),
            onClick = remember(root, go) { { go(root?.first ?: "/") } }
        )
        var acc = base
        rest.forEachIndexed { i, seg ->
            acc += "/$seg"
            val target = acc
            Icon(
                Icons.Rounded.ChevronRight, null,
                Modifier.size(18.dp), tint = fox.textTertiary
            )
            Crumb(
                text = seg,
                last = i == rest.lastIndex,
                onClick = remember(go, target) { { go(target) } }
            )
        }
    }
}

@Composable
private fun Crumb(text: String, last: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(CircleShape)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        color = if (last) fox.text else fox.textSecondary,
        maxLines = 1,
        style = if (last) FoxType.section else FoxType.bodyMedium
    )
}
