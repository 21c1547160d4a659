/*
 * Draws one tone as a rounded card: an emoji, then a one-line name, with a click handler that
 * covers the whole card.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One tone card: the emoji, then the tone's name. The whole card is the tap target.
 */
@Composable
fun ToneItem(
    name: String,
    emoji: String,
    cardBg: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    // clickable sits on the card's modifier, so the padding around the text also takes taps;
    // fillMaxWidth makes each card span the list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The emoji is drawn larger than the name.
            Text(emoji, fontSize = 16.sp)
            // maxLines = 1 keeps a long custom style title from making the card taller.
            Text(name, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}
