/*
 * Draws one row of the editable templates list: the template at the index sits in a full-width
 * card, and a tap on the card reports that row's index through onEdit. The caller turns the index
 * back into a template; here items is only read to fill the card.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelnevik.keyboard.data.MessageTemplate

/** Same idea as [TemplateItemContent], for the per-row edit list (row gets a tap-to-edit click). */
class TemplateEditItemContent(
    private val items: List<MessageTemplate>,
    private val onEdit: (Int) -> Unit,
    private val cardBg: Color,
    private val textColor: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws before any card is drawn.
        val template = items[index]
        // The click handler is remembered per (onEdit, index).
        val onClick = remember(onEdit, index) { { onEdit(index) } }
        // Because both onEdit and index are keys, a row slot reused at a new index, or given a new
        // onEdit, gets a new handler and never reports the old index.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            // TemplateEditCardContent draws the card body; the card's shape and color match the
            // read-only list.
            TemplateEditCardContent(template, textColor)
        }
    }
}
