/*
 * Shows the AI-check button text, switching between the checking and idle wording based on the
 * shared isCheckingAi state, which the AI check clears when it finishes.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.ui.UiStrings

internal class ApiConnectionCardAiLabel(private val isCheckingAi: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = if (isCheckingAi.value) UiStrings.checkingAi else UiStrings.checkAi,
            fontSize = 12.sp
        )
    }
}
