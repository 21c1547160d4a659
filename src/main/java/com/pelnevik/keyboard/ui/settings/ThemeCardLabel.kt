/*
 * Draws a theme option caption that is bold and in the accent colour when its value equals the
 * current themeMode, and otherwise normal weight in textColor at 55% opacity.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.aiAccentLight

@Composable
internal fun RowScope.ThemeCardLabel(
    themeMode: String,
    value: String,
    isDark: Boolean,
    textColor: Color,
    label: String
) {
    Text(
        text = label,
        fontSize = 11.sp,
        fontWeight = if (themeMode == value) FontWeight.Bold else FontWeight.Normal,
        color = when {
            // Checked before the plain selected case, so a selected option uses aiAccentLight in
            // dark mode and aiAccent in light mode.
            themeMode == value && isDark -> aiAccentLight
            themeMode == value -> aiAccent
            else -> textColor.copy(alpha = 0.55f)
        }
    )
}
