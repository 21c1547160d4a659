/*
 * Gives each PlaceOption a full-width card that the user taps to pick it, with the card and text
 * colors supplied by the caller.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.network.PlaceOption

/**
 * Draws one tappable card per place, with the name on top and the address below it.
 */
@Composable
fun PlaceOptionItem(
    place: PlaceOption,
    cardBg: Color,
    textColor: Color,
    onPlaceSelected: (PlaceOption) -> Unit
) {
    // clickable is on the card's own modifier, so the whole card width takes the tap, not just the
    // text.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPlaceSelected(place) },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        // The padding sits inside the card, so the 10.dp and 6.dp insets add to the card's size
        // rather than shrinking its tap area.
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            // The name is cut to one line, while the address below has no line limit and may wrap.
            Text(
                text = place.name,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = textColor,
                maxLines = 1
            )
            // The address is shown as is, dimmed to 45% alpha.
            Text(
                text = place.address,
                fontSize = 10.sp,
                color = textColor.copy(alpha = 0.45f)
            )
        }
    }
}
