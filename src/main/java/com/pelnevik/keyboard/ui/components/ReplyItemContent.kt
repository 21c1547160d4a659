/*
 * Builds the item content for a lazy list of reply strings, drawing each as a full-width clickable
 * card in the given colors that passes the reply text to onReplySelected when tapped.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lambda looks up items[index] on each composition, so the index must stay within items.
 */
internal fun replyItemContent(
    items: List<String>,
    onReplySelected: (String) -> Unit,
    cardBg: Color,
    textColor: Color
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val reply = items[index]
        Card(modifier = Modifier.fillMaxWidth().clickable { onReplySelected(reply) }, shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = cardBg)) {
            // Long replies wrap across lines at the fixed 14sp line height.
            Text(reply, color = textColor, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), lineHeight = 14.sp)
        }
    }
