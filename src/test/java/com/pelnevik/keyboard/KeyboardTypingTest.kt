/*
 * Types through KeyboardHarness and checks the field after automatic sentence capitals, Shift used
 * as a cancel, as a one-shot and as Caps Lock, then Enter, a held Delete and Delete over a
 * selection.
 */
package com.pelnevik.keyboard

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** Shift, Caps Lock, auto-capitals, punctuation, Space, Enter, Delete (selection, held). */
    @Test
    fun typingWithShiftPunctuationEnterAndDelete() {
        val kb = KeyboardHarness(rule)
        // The comma is typed with tapFirst because the "." key also shows a comma. Only the first
        // word is capitalised automatically here.
        kb.type("привет"); kb.tapSpace(); kb.tapFirst(","); kb.tapSpace(); kb.type("мир"); kb.tapSpace(); kb.tap("."); kb.tapSpace()
        assertEquals("Привет, мир. ", kb.text)

        kb.tap("⇧"); kb.type("да")   // Shift at a sentence start cancels the auto-capital
        kb.tap("⇧"); kb.type("нет")  // one-shot Shift mid-sentence
        kb.longPress("⇧"); kb.type("ок")
        kb.tap("⇪"); kb.type("я")    // Caps Lock off again
        kb.tap("↵")
        assertEquals("Привет, мир. даНетОКя\n", kb.text)

        val before = kb.text
        kb.hold("⌫", 1000)
        // A one-second hold removes more than three characters, all of them from the end.
        assertTrue(kb.text, kb.text.length < before.length - 3 && before.startsWith(kb.text))
        // With the whole text selected, a single Delete tap clears the field.
        rule.runOnUiThread { kb.editText.setSelection(0, kb.text.length) }
        kb.tap("⌫")
        assertEquals("", kb.text)
    }
}
