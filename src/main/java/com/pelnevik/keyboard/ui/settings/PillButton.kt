/*
 * Draws a fully rounded button in the accent color that shows a small white spinner before its
 * label while loading.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.ui.theme.aiAccent

/**
 * Округлая кнопка действия. Пока loading, она неактивна и показывает индикатор перед текстом,
 * так что повторное нажатие во время запроса невозможно.
 */
@Composable
fun PillButton(text: String, loading: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so both ends are half circles whatever the button's
    // height.
    Button(
        onClick = onClick,
        enabled = !loading,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = aiAccent)
    ) {
        // The spinner and its 8dp gap exist only while loading, so the button grows wider during a
        // request.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 12.sp)
    }
}
