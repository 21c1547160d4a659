/*
 * Lays out the bodies of template cards in the settings lists. Built-in and user templates share
 * one body that differs only in its badge, and an empty list shows a dimmed hint instead.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.data.MessageTemplate
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent

/** Тело карточки встроенного шаблона: команда, пометка «Встроенный» и описание. */
@Composable
internal fun TemplateCardContent(template: MessageTemplate, textColor: Color) {
    // The badge here is always the built-in label, whatever isPrompt says.
    TemplateCardBody(template, UiStrings.templateBuiltin, textColor)
}

/** Тело карточки своего шаблона: команда, тип (AI-промпт или текст) и начало текста. */
@Composable
internal fun TemplateEditCardContent(template: MessageTemplate, textColor: Color) {
    // A prompt template gets the literal badge AI, and a plain one gets the localized text badge.
    TemplateCardBody(template, if (template.isPrompt) "AI" else UiStrings.templateBadgeText, textColor)
}

/** Пустой список своих шаблонов. */
@Composable
internal fun EmptyTemplatesItem(textColor: Color) {
    // Dimmed to 60%, like the previews, so it reads as a hint rather than an entry.
    Text(
        text = UiStrings.templatesEmpty,
        color = textColor.copy(alpha = 0.6f),
        fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

@Composable
private fun TemplateCardBody(template: MessageTemplate, badge: String, textColor: Color) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The command takes weight(1f), so the badge stays at the right edge and a long command
        // wraps instead of pushing the badge out.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = template.command,
                color = textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(text = badge, color = aiAccent, fontSize = 11.sp)
        }
        // Blank text drops the preview, leaving only the command and badge; otherwise the preview
        // runs to two lines at most and ends in an ellipsis.
        if (template.text.isNotBlank()) {
            Text(
                text = template.text,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
