package com.pelnevik.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.pelnevik.keyboard.data.MessageTemplate
import com.pelnevik.keyboard.ui.UiStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The «Template» chip replaces a /command typed before the cursor or found in the source. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTemplatesTest : AiKeyboardBase() {
    @Test
    fun typedBuiltinGoesToServerAndOwnOneFromSourceIsInsertedLocally() {
        settings.saveTemplates(listOf(MessageTemplate("/hi", "Привет всем")))
        answer(200, """{"result":"Япония: Токио, иена"}""")
        val kb = KeyboardHarness(rule)

        // A built-in command with its argument before the cursor: the server's answer replaces both.
        kb.setField("/country Япония")
        kb.tap(UiStrings.template)
        val request = request()
        assertEquals("/text/run_template", request.path)
        val body = request.body.readUtf8()
        assertTrue(body, "\"command\":\"/country\"" in body && "\"language\":\"Япония\"" in body)
        kb.awaitUntil { kb.text == "Япония: Токио, иена" }

        // An own template found in the selected clipboard source goes in at the cursor.
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "скажи /hi"))
        rule.waitForIdle()
        kb.tap("скажи /hi")
        kb.tap(UiStrings.template)
        assertEquals("Япония: Токио, иенаПривет всем", kb.text)
        assertEquals(1, server.requestCount)
    }
}
