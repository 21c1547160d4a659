package com.pelnevik.keyboard.data

import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.ui.UiStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {

    @Test fun aSavedSectionStateHoldsForOneHourOnly() {
        val saved = 1_000L
        assertTrue(SectionState.resolve(true, saved, saved + SectionState.TTL_MS, fallback = false))
        assertFalse(SectionState.resolve(true, saved, saved + SectionState.TTL_MS + 1, fallback = false))
        // No snapshot, or one from the future (the clock went back): the section's default.
        assertTrue(SectionState.resolve(false, 0L, saved, fallback = true))
        assertTrue(SectionState.resolve(false, saved + 1, saved, fallback = true))
    }

    @Test fun eachResetClearsItsOwnGroupAndTheFullResetKeepsTheDevicesKeys() {
        val settings = SettingsManager(ApplicationProvider.getApplicationContext())
        fun toggles() = with(settings) {
            listOf(isHapticEnabled, isAutoEmojiEnabled, isSwipeTypingEnabled, isAutocorrectEnabled, isMessageCaptureEnabled)
        }
        fun change() = with(settings) {
            isHapticEnabled = false; isAutoEmojiEnabled = true; isSwipeTypingEnabled = false
            isAutocorrectEnabled = false; isMessageCaptureEnabled = false
            enabledLanguages = setOf("de"); defaultTone = "x"; searchEngine = "google"
            themeMode = "dark"; hapticStrength = 3; userTier = "pro"; proUntil = "2030-01-01"
        }
        val defaults = listOf(true, false, true, true, true)
        change()
        settings.resetToggles()
        assertEquals(defaults, toggles())
        assertEquals(listOf(setOf("de"), "google", 3), listOf(settings.enabledLanguages, settings.searchEngine, settings.hapticStrength))
        settings.resetLanguages()
        assertEquals(setOf("ru", "en"), settings.enabledLanguages)
        assertEquals("google", settings.searchEngine)
        settings.resetAiSettings()
        assertEquals(listOf(UiStrings.toneBusiness, "yandex", "dark"), listOf(settings.defaultTone, settings.searchEngine, settings.themeMode))

        change()
        settings.apiKey = "key-1"; settings.deviceToken = "tok-1"; settings.recoveryCode = "RC-1"
        val device = settings.deviceId
        settings.resetSettings()
        assertEquals(defaults, toggles())
        assertEquals(listOf(setOf("ru", "en"), "yandex", "system", 2, "free", ""), with(settings) {
            listOf(enabledLanguages, searchEngine, themeMode, hapticStrength, userTier, proUntil)
        })
        assertEquals(listOf("key-1", "tok-1", "RC-1", device), with(settings) { listOf(apiKey, deviceToken, recoveryCode, deviceId) })
    }
}
