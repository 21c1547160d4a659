/*
 * Sets an activity's content with a dark flag taken from the saved theme mode, applies the
 * matching system bars, and then draws the given screen with the settings and that flag.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.theme.ApplySystemBars

/** Shows a screen with the theme mode's darkness and matching system bars, as SettingsActivity does. */
internal fun ComponentActivity.setThemedContent(screen: @Composable (SettingsManager, Boolean) -> Unit) {
    val settingsManager = SettingsManager(this)
    setContent {
        // Only dark and light force a mode; any other value follows the system setting.
        val isDark = when (settingsManager.themeMode) {
            "dark" -> true
            "light" -> false
            else -> isSystemInDarkTheme()
        }
        ApplySystemBars(isDark)
        screen(settingsManager, isDark)
    }
}
