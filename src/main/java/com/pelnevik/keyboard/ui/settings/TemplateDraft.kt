/*
 * Holds a template's command, text and prompt flag as Compose state seeded from the constructor,
 * so each field can be edited independently while the UI recomposes.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class TemplateDraft(
    initialCommand: String,
    initialText: String,
    initialIsPrompt: Boolean
) {
    var command by mutableStateOf(initialCommand)
    var text by mutableStateOf(initialText)
    var isPrompt by mutableStateOf(initialIsPrompt)
}
