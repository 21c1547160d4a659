/*
 * Builds the languages card: a hint, then for each layout in LanguageLayouts.all a toggle that
 * enables or disables it, plus a dictionary row for layouts outside BUNDLED_DICTIONARY_LANGUAGES.
 * Toggle changes are written both to the shared SettingsUiState and to SettingsManager. The
 * installed set and busyLanguage are caller-owned MutableState, read here to draw each row and
 * handed to languagesCardDownload and languagesCardRemove.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.model.LanguageLayouts
import com.pelnevik.keyboard.ui.UiStrings

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LanguagesCardContent(
    textColor: Color,
    state: SettingsUiState,
    settingsManager: SettingsManager,
    scope: CoroutineScope,
    context: Context,
    installed: MutableState<Set<String>>,
    busyLanguage: MutableState<String?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(UiStrings.languagesHint, fontSize = 11.sp, color = textColor.copy(alpha = 0.6f))
        LanguageLayouts.all.forEach { layout ->
            val enabled = layout.id in state.enabledLanguages
            // The remembered callback reads state.enabledLanguages when it is called, not when it
            // is composed, so a toggle always acts on the current set.
            ToggleRow(
                label = layout.title,
                checked = enabled,
                textColor = textColor,
                onChange = remember(state, layout, settingsManager) {
                    { value: Boolean ->
                        // Keep at least one language enabled.
                        if (value || state.enabledLanguages.size > 1) {
                            // With {en, ru}, unchecking ru gives {en}; with only {en}, unchecking
                            // is ignored, and the switch stays on because checked comes from
                            // state.
                            val updated = if (value) state.enabledLanguages + layout.id
                            else state.enabledLanguages - layout.id
                            // UI state is updated before persistence, so the screen redraws from
                            // the same set that is then stored.
                            state.enabledLanguages = updated
                            settingsManager.enabledLanguages = updated
                        }
                        // Gives the lambda a Unit result whatever the if evaluates to.
                        Unit
                    }
                }
            )
            if (layout.id !in BUNDLED_DICTIONARY_LANGUAGES) {
                // busyLanguage holds a single id, so at most one row shows as busy; download and
                // update call the same helper.
                DictionaryRow(
                    installed = layout.id in installed.value,
                    busy = busyLanguage.value == layout.id,
                    textColor = textColor,
                    onDownload = remember(scope, context, layout) {
                        { languagesCardDownload(scope, busyLanguage, context, installed, layout.id) }
                    },
                    onUpdate = remember(scope, context, layout) {
                        { languagesCardDownload(scope, busyLanguage, context, installed, layout.id) }
                    },
                    onRemove = remember(context, layout) {
                        { languagesCardRemove(context, installed, layout.id) }
                    }
                )
            }
        }
    }
}
