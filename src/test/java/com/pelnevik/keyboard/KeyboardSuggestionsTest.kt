/*
 * Types in Russian, English and a downloaded German pack, and checks that the suggestion chips
 * complete, predict and correct words. followSelection forwards every edit to the service so
 * suggestions track the current word, and awaitUntil waits for suggestions that appear after work
 * off the main thread.
 */
package com.pelnevik.keyboard

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.LanguagePackStore
import com.pelnevik.keyboard.data.LanguagePacks
import com.pelnevik.keyboard.data.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardSuggestionsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun completesFollowsAndCorrectsWordsInEveryLanguage() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A downloaded German pack, saved as the settings screen saves it.
        val pack = "haben 900\nhallo 800\n" + (0 until 520).joinToString("\n") { i ->
            "wort" + i.toString().map { 'a' + (it - '0') }.joinToString("") + " 1"
        }
        // The pack has 522 lines: haben and hallo with large counts, then 520 filler words with
        // count 1 whose index digits are turned into letters, so index 12 gives "wortbc".
        assertTrue(LanguagePackStore.save(context.filesDir, "de", pack))
        LanguagePacks.forget("de")
        SettingsManager(context).enabledLanguages = setOf("ru", "en", "de")

        val kb = KeyboardHarness(rule).apply { followSelection() }
        kb.type("пр")
        // The word starts the text, so пр is offered capitalised as Привет.
        kb.awaitUntil { kb.shows("Привет") }
        kb.tap("Привет")
        assertEquals("Привет ", kb.text)
        kb.tap("как") // the next word after «привет»
        assertEquals("Привет как ", kb.text)

        kb.tap("🌐")
        kb.type("teh")
        // Space commits teh unchanged, and the correction is then offered as a chip.
        kb.tapSpace()
        assertEquals("Привет как teh ", kb.text)
        kb.tap("the") // the autocorrection of the finished word
        assertEquals("Привет как the ", kb.text)
        kb.type("wel")
        kb.tapSpace()
        kb.tap("well") // the character model's choice over «we»
        assertEquals("Привет как the well ", kb.text)

        // The globe moves from en to de, the third enabled language.
        kb.tap("🌐")
        kb.type("ha")
        kb.awaitUntil { kb.shows("haben") }
        kb.tap("haben")
        assertEquals("Привет как the well haben ", kb.text)
    }
}
