/*
 * Draws a 12 sp card label that turns white when selected and otherwise uses the given textColor.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AiToneCardLabel(selected: Boolean, textColor: Color, label: String) {
    // The selected flag changes only the colour; size and text stay fixed.
    Text(
        text = label,
        fontSize = 12.sp,
        color = if (selected) Color.White else textColor
    )
}
