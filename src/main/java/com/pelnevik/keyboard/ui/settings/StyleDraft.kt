/*
 * Holds the editable title and prompt of a style as Compose state, so each edit recomposes
 * whatever reads them.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class StyleDraft(initialTitle: String, initialPrompt: String) {
    var title by mutableStateOf(initialTitle)
    var prompt by mutableStateOf(initialPrompt)
}
