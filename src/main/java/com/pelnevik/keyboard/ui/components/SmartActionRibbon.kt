/*
 * Builds the keyboard's horizontally scrolling strips in Compose: a ribbon of AI action chips, a
 * strip for picking which captured text to work on, and a row of tappable suggestions. None of
 * these functions keeps any state except a remembered scroll position. Callers pass in every value
 * and callback, and each tap goes back out through a lambda. The isDark flag defaults to the
 * system theme and chooses between the dark and light palette colours. SmartActionRibbon builds
 * its buttons from ActionChip, and IncomingSourcesStrip builds its chips from the private
 * SourceChip.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.model.SourceSelection
import com.pelnevik.keyboard.model.SourceType
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightBackground
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText
import com.pelnevik.keyboard.ui.theme.searchBlue
import com.pelnevik.keyboard.ui.theme.successGreen

@Composable
fun SmartActionRibbon(
    busy: Boolean,
    onFixSpelling: () -> Unit,
    onTranslateClick: () -> Unit,
    onToneClick: () -> Unit,
    onTemplateClick: () -> Unit,
    onWebSearch: () -> Unit,
    onPlacesClick: () -> Unit,
    onSmartReply: () -> Unit,
    isDark: Boolean = isSystemInDarkTheme()
) {
    // The scroll state is remembered, so the ribbon keeps its scroll offset when busy flips and
    // the Fix chip is swapped out.
    val scrollState = rememberScrollState()

    // Background and padding come before horizontalScroll, so the padding stays fixed outside the
    // scrolling content. The 44dp height minus 8dp of vertical padding leaves 36dp, which fits the
    // 36dp spinner box and the 34dp chips.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(if (isDark) darkBackground else lightBackground)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .horizontalScroll(scrollState),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Templates
        ActionChip(
            icon = "📄",
            label = UiStrings.template,
            color = aiAccent,
            onClick = onTemplateClick,
            isDark = isDark
        )

        // Fix spelling; a spinner replaces the chip while busy
        if (busy) {
            // A 36dp box with an 18dp corner radius draws a circle. While busy it takes the place
            // of the Fix chip, so onFixSpelling cannot be tapped again until busy is false. The
            // circle is narrower than the chip, so the chips after it shift.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(aiAccent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = aiAccent
                )
            }
        } else {
            ActionChip(
                icon = "✨",
                label = UiStrings.fix,
                color = aiAccent,
                onClick = onFixSpelling,
                isDark = isDark
            )
        }

        // Smart reply suggestions
        ActionChip(
            icon = "💡",
            label = UiStrings.smartReply,
            color = successGreen,
            onClick = onSmartReply,
            isDark = isDark
        )

        // Web search
        ActionChip(
            icon = "🔍",
            label = UiStrings.webSearch,
            color = searchBlue,
            onClick = onWebSearch,
            isDark = isDark
        )

        // Places lookup
        ActionChip(
            icon = "📍",
            label = UiStrings.place,
            color = Color(0xFF10B981),
            onClick = onPlacesClick,
            isDark = isDark
        )

        // Translate
        ActionChip(
            icon = "🌐",
            label = UiStrings.translate,
            color = Color(0xFF3B82F6),
            onClick = onTranslateClick,
            isDark = isDark
        )

        // Tone adjust
        ActionChip(
            icon = "🎭",
            label = UiStrings.style,
            color = Color(0xFFEC4899),
            onClick = onToneClick,
            isDark = isDark
        )
    }
}

/**
 * Draws a pill-shaped button. A 17dp radius on a 34dp height gives fully rounded ends. Clipping
 * before background and clickable keeps the fill and the ripple inside the pill. Padding comes
 * after clickable, so the padded area still responds to taps.
 */
@Composable
fun ActionChip(
    icon: String,
    label: String,
    color: Color,
    onClick: () -> Unit,
    isDark: Boolean
) {
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(if (isDark) darkKeyBackground else lightKeyBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only the label is tinted with color, and the icon text keeps the default text colour.
        Text(icon, fontSize = 14.sp)
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = color
        )
    }
}

/**
 * Incoming-sources strip: lets the user pick which captured text to work on
 * (clipboard, input field or a captured message), plus a voice chip.
 */
@Composable
fun IncomingSourcesStrip(
    clipboard: String?,
    input: String?,
    messages: List<String>,
    selection: SourceSelection?,
    isRecording: Boolean,
    onSelect: (SourceSelection) -> Unit,
    onVoiceClick: () -> Unit,
    isDark: Boolean = isSystemInDarkTheme(),
) {
    // Unlike the action ribbon, padding here follows horizontalScroll, so the 8dp side insets
    // belong to the scrolled content and scroll away with the chips.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(if (isDark) darkBackground else lightBackground)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null or blank clipboard shows UiStrings.bufferEmpty and disables the chip. For
        // example, "   " is blank, so the chip is disabled. The click handler checks for blank
        // again before it calls onSelect. The full clipboard text is passed to onSelect, and
        // SourceChip only shortens what is displayed.
        SourceChip(
            icon = "📋",
            label = clipboard?.takeIf { it.isNotBlank() } ?: UiStrings.bufferEmpty,
            isSelected = selection?.type == SourceType.CLIPBOARD,
            enabled = !clipboard.isNullOrBlank(),
            onClick = { clipboard?.takeIf { it.isNotBlank() }?.let { onSelect(SourceSelection(SourceType.CLIPBOARD, it)) } },
            isDark = isDark,
        )
        // Follows the same rules as the clipboard chip, with UiStrings.inputField shown when there
        // is no input text.
        SourceChip(
            icon = "✏️",
            label = input?.takeIf { it.isNotBlank() } ?: UiStrings.inputField,
            isSelected = selection?.type == SourceType.INPUT,
            enabled = !input.isNullOrBlank(),
            onClick = { input?.takeIf { it.isNotBlank() }?.let { onSelect(SourceSelection(SourceType.INPUT, it)) } },
            isDark = isDark,
        )
        // There is one always-enabled chip per captured message, and an empty list adds none. A
        // chip is highlighted when its type and text match the selection, so two identical
        // messages are both highlighted when either one is chosen.
        messages.forEach { msg ->
            SourceChip(
                icon = "💬",
                label = msg,
                isSelected = selection?.type == SourceType.CAPTURE && selection?.text == msg,
                enabled = true,
                onClick = { onSelect(SourceSelection(SourceType.CAPTURE, msg)) },
                isDark = isDark,
            )
        }
        // While recording, the voice chip switches its icon and label and uses the selected
        // highlight.
        SourceChip(
            icon = if (isRecording) "⏹" else "🎙",
            label = if (isRecording) UiStrings.recordingShort else UiStrings.voice,
            isSelected = isRecording,
            enabled = true,
            onClick = onVoiceClick,
            isDark = isDark,
        )
    }
}

/**
 * The caller's modifier is applied first, outside the fixed height and background. The strip does
 * not fill the width by itself, so the caller sets its width. An empty suggestions list still
 * draws an empty 40dp bar.
 */
@Composable
fun SuggestionStrip(
    suggestions: List<String>,
    onSuggestion: (String) -> Unit,
    isDark: Boolean = isSystemInDarkTheme(),
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(40.dp)
            .background(if (isDark) darkBackground else lightBackground)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each chip passes its own suggestion string to onSuggestion when tapped.
        suggestions.forEach { suggestion ->
            Row(
                modifier = Modifier
                    .height(30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(if (isDark) darkKeyBackground else lightKeyBackground)
                    .clickable { onSuggestion(suggestion) }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = suggestion,
                    color = successGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws one source chip, capped at 190dp wide. A chip that is not enabled gets no clickable
 * modifier, so it neither reacts to taps nor shows a ripple.
 */
@Composable
private fun SourceChip(
    icon: String,
    label: String,
    isSelected: Boolean,
    enabled: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .height(30.dp)
            .widthIn(max = 190.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(
                when {
                    // Selection is checked before the theme, so a selected chip always uses the
                    // accent tint whatever isDark is.
                    isSelected -> aiAccent.copy(alpha = 0.22f)
                    isDark -> darkKeyBackground
                    else -> lightKeyBackground
                },
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(icon + " ", fontSize = 12.sp)
        // Labels longer than 24 characters are cut to 24 characters plus "…". For example, a
        // 30-character message shows 25 characters. maxLines and Ellipsis still shorten the text
        // if those characters overflow the 190dp cap.
        Text(
            text = if (label.length > 24) label.take(24) + "…" else label,
            color = when {
                // Selection wins over the disabled dimming. So a clipboard chip that is still
                // selected after the clipboard becomes blank shows the accent colour, not the 40%
                // faded text.
                isSelected -> aiAccent
                !enabled -> (if (isDark) darkKeyText else lightKeyText).copy(alpha = 0.4f)
                else -> successGreen
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
