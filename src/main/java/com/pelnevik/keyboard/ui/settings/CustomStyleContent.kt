/*
 * Lays out the body of a custom style's card: its title and, when there is one, a dimmed preview
 * of its prompt.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.data.CustomStyle

/** Тело карточки своего стиля: название и начало промпта. */
@Composable
internal fun CustomStyleContent(style: CustomStyle, textColor: Color) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
        Text(text = style.title, color = textColor, fontSize = 15.sp)
        // A blank prompt, even one of spaces only, drops the second line, so the card shows the
        // title alone.
        if (style.prompt.isNotBlank()) {
            // The preview is drawn at 60% opacity and cut to two lines with an ellipsis.
            Text(
                text = style.prompt,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
