/*
 * Shows the connection-check button text from the shared checkingState flag. Reading the flag's
 * value inside the composable makes the text recompose whenever the flag changes.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.ui.UiStrings

internal class ApiConnectionCardConnectionLabel(private val checkingState: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = if (checkingState.value) UiStrings.checking else UiStrings.checkConnection,
            fontSize = 12.sp
        )
    }
}
