/*
 * Draws one entry of a lazy list of custom styles as a full-width card with 12dp rounded corners.
 * Tapping the card passes the entry's position to the edit callback. CustomStyleContent draws the
 * card body in the given text color.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelnevik.keyboard.data.CustomStyle

private class StylesListItem(
    private val items: List<CustomStyle>,
    private val onEdit: (Int) -> Unit,
    private val cardBg: Color,
    private val textColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items, or this throws IndexOutOfBoundsException,
        // so callers pass positions from this same list.
        val style = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onEdit(index) },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg)
        ) {
            CustomStyleContent(style, textColor)
        }
    }
}
