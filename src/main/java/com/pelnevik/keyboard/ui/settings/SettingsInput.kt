/*
 * Draws a single-line outlined field for settings; its text lives in local state and each change
 * is reported to the caller.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightKeyText

/**
 * Однострочное поле настроек. value читается только при первом показе (это не snapshot-состояние),
 * дальше поле держит свой текст и отдаёт каждое изменение в onValueChange.
 */
@Composable
fun SettingsInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean
) {
    val textColor = if (isDark) darkKeyText else lightKeyText
    // remember has no key, so value is read only on first composition; a different value passed in
    // later is ignored.
    var text by remember { mutableStateOf(value) }
    // The local text is set before onValueChange runs, so the field shows each keystroke whatever
    // the caller does with it.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onValueChange(it)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor
        )
    )
}
