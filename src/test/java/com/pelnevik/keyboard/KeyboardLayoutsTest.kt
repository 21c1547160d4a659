/*
 * Drives the keyboard through KeyboardHarness and checks which page it shows after globe taps,
 * symbol-page taps, app switches, text in the field, hint locales and a system subtype change.
 * Each check goes through page(), which returns the first entry in an ordered list of marker keys
 * that is on screen, so the result depends on that list's order.
 */
package com.pelnevik.keyboard

import android.os.LocaleList
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodSubtype
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KeyboardLayoutsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** Which page the keys show, told by a key only that page has. */
    private fun KeyboardHarness.page() = listOf("uk" to "ї", "ru" to "й", "es" to "ñ", "en" to "q", "123" to "1", "=\\<" to "§")
        .first { shows(it.second, ignoreCase = true) }.first

    /** Globe cycle, symbol pages, language per app, from the text, the hint locales, the subtype. */
    @Test
    fun languagesCycleAreRememberedAndDetected() {
        val settings = SettingsManager(ApplicationProvider.getApplicationContext())
        settings.enabledLanguages = setOf("ru", "en", "es")
        val kb = KeyboardHarness(rule)
        assertEquals("ru", kb.page())
        val cycle = List(4) { kb.tap("🌐"); kb.page() }
        // With ru, en and es enabled and ru shown first, four globe taps give en, es, then wrap to
        // ru and en.
        assertEquals(listOf("en", "es", "ru", "en"), cycle)
        val pages = listOf("123", "=/<", "123", "=/<", "АБВ").map { kb.tap(it); kb.page() }
        // The key is labelled "=/<", but that page's marker pair is named "=\\<". "АБВ" returns to
        // the letters in en, the language shown before.
        assertEquals(listOf("123", "=\\<", "123", "=\\<", "en"), pages)

        // The language is remembered per package: es is chosen in the other app, yet the chat app
        // comes back in en.
        kb.info.packageName = "com.example.other"; kb.restart()
        kb.tap("🌐"); assertEquals("es", kb.page())
        kb.info.packageName = "com.example.chat"; kb.restart()
        assertEquals("en", kb.page())

        kb.setField("привет ")
        // Cyrillic text in the field selects ru on the next session, over the remembered en.
        kb.restart(); assertEquals("ru", kb.page())
        kb.setField("")
        // With the field empty, Spanish in the field's imeHintLocales selects es.
        rule.runOnUiThread { kb.editText.imeHintLocales = LocaleList(Locale("es")) }
        kb.restart(); assertEquals("es", kb.page())

        rule.runOnUiThread {
            // As the system does, through the service's InputMethod interface.
            (kb.service.onCreateInputMethodInterface() as InputMethod)
                .changeInputMethodSubtype(InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag("uk-UA").build())
        }
        rule.waitForIdle()
        assertEquals("uk", kb.page())
        // The subtype's language is added to the enabled set, which held only ru, en and es.
        assertTrue("uk" in settings.enabledLanguages)
    }
}
