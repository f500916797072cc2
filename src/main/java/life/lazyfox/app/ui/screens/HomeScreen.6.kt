package life.lazyfox.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.QuestionAnswer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import life.lazyfox.app.data.PendingPerm
import life.lazyfox.app.data.Session
import life.lazyfox.app.ui.components.IconDisc
import life.lazyfox.app.ui.components.SmallPill
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

@Composable
fun NeedsRow(p: PendingPerm, session: Session?, onOpen: () -> Unit) {
    // Only the exact kind "plan" gets plan treatment; any other kind is shown as a question.
    val plan = p.item.kind == "plan"
    // For a plan, the title is its first non-blank line with markdown markers stripped.
    val title = if (plan) p.item.plan.lineSequence()
        .map { it.trim().trimStart('#', '-', '*', '>', ' ').replace("**", "").replace("`", "") }
        .firstOrNull { it.isNotBlank() } ?: "A plan is ready"
    else p.item.questions.firstOrNull()?.question?.takeIf { it.isNotBlank() } ?: "The model has a question"
    // An empty question list gives -1 here, so the label below falls back to "Question" rather
    // than a count. Three questions give 2, shown as "3 questions".
    val more = p.item.questions.size - 1
    Row(
        Modifier.fillMaxWidth().bounceClick(scale = 0.99f, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconDisc(if (plan) Icons.Rounded.Checklist else Icons.Rounded.QuestionAnswer,
            tint = fox.amber, bg = fox.amber.copy(alpha = 0.16f))
        Spacer(Modifier.width(14.dp))
        // The weight makes the text take only the leftover width, so long titles ellipsize instead
        // of pushing the pill off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = FoxType.bodyMedium, color = fox.text,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            val kind = if (plan) "Plan to review"
                       else if (more > 0) "${more + 1} questions" else "Question"
            // A null session or blank display title is dropped, so no dangling separator appears:
            // "Question" alone, or "Question · <title>".
            val sub = listOfNotNull(kind, session?.displayTitle).filter { it.isNotBlank() }.joinToString(" · ")
            Text(sub, style = FoxType.label, color = fox.textSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(10.dp))
        // The pill and the whole row both call onOpen.
        SmallPill(if (plan) "Review" else "Answer", onClick = onOpen, filled = true)
    }
}
