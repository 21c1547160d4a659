/*
 * Draws the tone at a given index as a ToneItem card; a tap sends the tone's name, not its emoji,
 * to the callback.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ToneRowItem(
        private val items: List<Pair<String, String>>,
        private val cardBg: Color,
        private val textColor: Color,
        private val onToneSelected: ((String) -> Unit)
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
            index: Int
    ) {
        // Each pair is read as name first and emoji second; an index outside items throws.
        val (name, emoji) = items[index]

        ToneItem(
                name = name,
                emoji = emoji,
                cardBg = cardBg,
                textColor = textColor,
                onClick = { onToneSelected(name) }
        )
    }
}
