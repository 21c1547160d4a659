/*
 * Shows a settings card with the count of typed characters taken from the settings manager: a
 * large total with its digits grouped, a summary line, and a bar filling from the last milestone
 * reached toward the next one. The two private lookups pick milestones from a list they assume is
 * in ascending order of threshold. On each recomposition the composable turns those picks into
 * segment bounds and a fraction between 0 and 1. The total is read once when the state is created
 * and again when the effect first runs.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.LiteraryMilestone
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.aiAccentLight
import com.pelnevik.keyboard.ui.theme.searchBlue
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText

// Last milestone already reached by the total.
private fun milestoneFor(total: Long, milestones: List<LiteraryMilestone>): LiteraryMilestone =
    milestones.last { total >= it.at }

// First milestone still ahead of the total, or null when all are reached.
private fun nextMilestone(total: Long, milestones: List<LiteraryMilestone>): LiteraryMilestone? =
    milestones.firstOrNull { it.at > total }

// Groups the digits in threes separated by spaces.
private fun formatted(n: Long): String =
    n.toString().reversed().chunked(3).joinToString(" ").reversed()

/**
 * Live character counter: the total of typed characters (digits grouped
 * in threes), a summary line, and a progress bar toward the next
 * literary milestone.
 */
@Composable
fun CharacterCounterCard(settingsManager: SettingsManager, isDark: Boolean) {
    val containerColor = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // Seeding from typedChars means the first frame already shows a number. The LaunchedEffect
    // keyed on Unit reads it once more after composition, and reruns only if the card leaves and
    // re-enters composition.
    var total by remember { mutableStateOf(settingsManager.typedChars) }
    // milestoneFor calls last{}, which throws when no entry is at or below the total, so the first
    // threshold must be no greater than any total that can occur.
    val milestones = remember { UiStrings.literaryMilestones } // ascending
    LaunchedEffect(Unit) { total = settingsManager.typedChars }

    val current = milestoneFor(total, milestones)
    val next = nextMilestone(total, milestones)
    val segmentStart = current.at
    val segmentEnd = next?.at ?: segmentStart
    // For example, with current at 1000, next at 5000 and a total of 2000, progress is 1000 / 4000
    // = 0.25. Once every milestone is passed, next is null and the bar is full. The equal-bounds
    // check prevents division by zero.
    val progress = if (next == null || segmentEnd == segmentStart) 1f
        else ((total - segmentStart).toFloat() / (segmentEnd - segmentStart)).coerceIn(0f, 1f)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(UiStrings.counterTitle, color = textColor.copy(alpha = 0.65f), fontSize = 12.sp)
                Text("\uD83D\uDCD6", fontSize = 20.sp)
            }
            // formatted groups digits from the right by reversing the string, so 1234567 becomes
            // "7654321", splits into "765", "432" and "1", and reads back as "1 234 567".
            Text(
                text = formatted(total),
                color = if (isDark) aiAccentLight else searchBlue,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // Long integer division truncates, so a total of 3599 passes 1.
            Text(
                text = UiStrings.counterSummary(formatted(total), total / 1800),
                color = textColor.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            // Progress toward the next literary milestone
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(textColor.copy(alpha = 0.12f))
            ) {
                // The inner box takes progress as a fraction of the track's width, so a progress
                // of 0 draws nothing over the faint background.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .background(if (isDark) aiAccentLight else aiAccent)
                )
            }
            // The remaining distance is always positive because nextMilestone only returns
            // thresholds strictly above the total.
            Text(
                text = if (next == null) UiStrings.counterMax
                    else UiStrings.counterNext(next.title, formatted(next.at - total)),
                color = textColor.copy(alpha = 0.55f),
                fontSize = 10.sp
            )
            // A milestone whose threshold is 0 passes null instead of the formatted text "0".
            Text(
                text = UiStrings.counterStep(current.title, current.at.takeIf { it > 0 }?.let { formatted(it) }),
                color = textColor.copy(alpha = 0.5f),
                fontSize = 10.sp
            )
        }
    }
}
