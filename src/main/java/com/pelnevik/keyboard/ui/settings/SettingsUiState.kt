/*
 * Holds Compose state copies of the keyboard settings, each seeded once from SettingsManager when
 * the object is built. Later changes in SettingsManager do not show up here unless a new instance
 * is created, and nothing here writes values back.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelnevik.keyboard.data.SettingsManager

class SettingsUiState(settingsManager: SettingsManager) {
    var hapticEnabled by mutableStateOf(settingsManager.isHapticEnabled)
    var autoEmoji by mutableStateOf(settingsManager.isAutoEmojiEnabled)
    var swipeTyping by mutableStateOf(settingsManager.isSwipeTypingEnabled)
    var messageCapture by mutableStateOf(settingsManager.isMessageCaptureEnabled)
    var autocorrect by mutableStateOf(settingsManager.isAutocorrectEnabled)
    var enabledLanguages by mutableStateOf(settingsManager.enabledLanguages)
    var tone by mutableStateOf(settingsManager.defaultTone)
    var searchEngine by mutableStateOf(settingsManager.searchEngine)
}
