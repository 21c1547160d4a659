/*
 * Draws one row of the read-only templates list. It looks up the template at the lazy-list index
 * and wraps its content in a full-width rounded card. The list and both colors are fixed when the
 * object is built, so a changed list or theme needs a new instance.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelnevik.keyboard.data.MessageTemplate

/**
 * Item content for the templates list: each row is a full-width rounded [Card] showing the
 * template at the given index.
 */
class TemplateItemContent(
    private val items: List<MessageTemplate>,
    private val cardBg: Color,
    private val textColor: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; if the list and the row count disagree, the lookup
        // throws here.
        val template = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
        ) {
            // TemplateCardContent draws the card body, with the same text color for every row.
            TemplateCardContent(template, textColor)
        }
    }
}
