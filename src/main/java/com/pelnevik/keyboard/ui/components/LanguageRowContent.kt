/*
 * Builds the item content for a lazy list where each index is one row of language buttons, laid
 * out side by side at equal weight. Tapping a button reports that language's code, not its
 * displayed name, through onLanguageSelected.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The returned lambda reads items[index], so index must lie within items; each inner list is one
 * row of (name, code) pairs.
 */
internal fun languageRowContent(
    items: List<List<Pair<String, String>>>,
    cardBg: Color,
    onLanguageSelected: (String) -> Unit,
    textColor: Color
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each button takes weight 1f, so with the padding spacers a row holding one pair
            // leaves its button half the row width.
            row.forEach { (name, code) ->
                Button(onClick = { onLanguageSelected(code) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = cardBg), contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)) {
                    Text(name, color = textColor, fontSize = 10.sp)
                }
            }
            // Pad short rows so every button keeps the same width
            repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
