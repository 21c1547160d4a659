/*
 * Renders one row of emoji, chosen by index from a list of rows, as equal-width tappable text
 * cells; tapping a cell passes that emoji string to the selection callback.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items holds one inner list per row, and an index outside it throws when the row is drawn.
 */
class EmojiRowItem(private val items: List<List<String>>, private val onEmojiSelected: ((String) -> Unit)) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
            index: Int
    ) {
        val row = items[index]

        Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each cell gets weight 1f, so with 8 emoji each takes an eighth of the width left
            // after the seven 4.dp gaps (28.dp); an empty row draws nothing.
            row.forEach { emoji ->
                Text(
                        text = emoji,
                        modifier =
                                Modifier.weight(1f)
                                        .clickable { onEmojiSelected(emoji) }
                                        .padding(vertical = 4.dp),
                        fontSize = 26.sp,
                        textAlign = TextAlign.Center
                )
            }
        }
    }
}
