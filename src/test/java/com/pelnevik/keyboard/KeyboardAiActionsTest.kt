/*
 * Runs the keyboard under Robolectric against a MockWebServer and drives it through the Compose
 * test rule. AiKeyboardBase owns the server's lifecycle and the shared setup, and it has helpers
 * to queue answers, take requests, wait on conditions, find text and open the keyboard on a field
 * with its chip selected. Each test queues the server's answer before the tap that sends the
 * request. It then waits for the field text or a node to appear and checks the path and JSON body
 * of the recorded request.
 */
package com.pelnevik.keyboard

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.CapturedMessage
import com.pelnevik.keyboard.data.CustomStyle
import com.pelnevik.keyboard.data.IncomingContextRepository
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The keyboard bound to a field with a MockWebServer as the app's server (key set, templates
 * synced, so only the AI calls reach it): sources, their ribbon and the AI actions on them.
 */
open class AiKeyboardBase {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    val server = MockWebServer()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * lazy waits to create SettingsManager until first use, by which point the test application
     * exists.
     */
    val settings by lazy { SettingsManager(app) }

    @Before fun startServer() {
        // The server has to start before url() is read, because its port is only known once it is
        // running.
        server.start()
        settings.serverUrl = server.url("/").toString()
        settings.apiKey = "test-key"
        settings.lastTemplateSyncAt = System.currentTimeMillis()
        // The ApiClient flag and IncomingContextRepository are shared objects, so both are reset
        // here to keep one test's leftovers out of the next.
        ApiClient.apiKeyInvalid = false
        IncomingContextRepository.clear()
    }

    @After fun stopServer() = server.shutdown()

    /**
     * Answers are served in the order they were queued, one per request.
     */
    fun answer(code: Int, body: String = "{}") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Waits up to 30 seconds for the next request; a timeout returns null, which !! turns into a
     * failure.
     */
    fun request(): RecordedRequest = server.takeRequest(30, TimeUnit.SECONDS)!!

    /**
     * Polls every 20ms and lets Compose settle before each check. The condition is tested before
     * the deadline, so a condition met on the last pass still counts. After 30 seconds the test
     * fails with timed out.
     */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            rule.waitForIdle()
            if (what()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Searches the unmerged tree, so text inside merged clickable nodes is still found; any number
     * of matches counts.
     */
    fun exists(label: String) =
        rule.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** A ribbon chip may lie past the visible part of its scrolling row. */
    fun tapChip(label: String) {
        rule.onNodeWithText(label, useUnmergedTree = true).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** The keyboard on a field holding [text] (cursor at its end), with its chip selected. */
    fun keyboardOn(text: String): KeyboardHarness {
        val kb = KeyboardHarness(rule)
        // Text and cursor are set on the UI thread before kb.restart(). The text is then tapped as
        // a chip, since the first test shows the field's text appearing as one.
        rule.runOnUiThread { kb.editText.setText(text); kb.editText.setSelection(text.length) }
        kb.restart()
        kb.tap(text)
        return kb
    }
}

@RunWith(RobolectricTestRunner::class)
class KeyboardAiActionsTest : AiKeyboardBase() {

    @Test
    fun sourcesAppearAsChipsAndSelectingOneShowsTheRibbon() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("", "Copied for later"))
        IncomingContextRepository.addMessage(CapturedMessage("See you at five", isIncoming = true))
        val kb = KeyboardHarness(rule)
        rule.runOnUiThread { kb.editText.setText("Typed here"); kb.editText.setSelection(10) }
        kb.restart()
        listOf("Copied for later", "Typed here", "See you at five").forEach { assertTrue(it, exists(it)) }
        // No chip is selected yet, so the fix action is absent.
        assertTrue(!exists(UiStrings.fix))

        kb.tap("See you at five")
        assertTrue(exists(UiStrings.fix))
        // Tapping the same chip a second time deselects it, and the actions disappear.
        kb.tap("See you at five")
        assertTrue(!exists(UiStrings.fix))
    }

    @Test
    fun fixSpellingReplacesTheField() {
        val kb = keyboardOn("Helo wrld")
        answer(200, """{"result":"Hello world"}""")
        tapChip(UiStrings.fix)
        waitFor { kb.text == "Hello world" }
        val req = request()
        assertEquals("/text/fix_spelling", req.path)
        // The body is checked as raw JSON text, so the value must appear exactly, quotes included.
        assertTrue(req.body.readUtf8().contains("\"text\":\"Helo wrld\""))
    }

    @Test
    fun translateSheetListsMostUsedFirstAndTranslates() {
        // A single recorded use of ja moves Japanese ahead of the rest. The check expects it on
        // the same two-language row as Russian, on the left.
        settings.recordLanguageUsage("ja")
        val kb = keyboardOn("Good morning")
        tapChip(UiStrings.translate)
        val japanese = UiStrings.languageName("ja", "Японский")
        val first = rule.onNodeWithText(japanese, useUnmergedTree = true).getBoundsInRoot()
        val second = rule.onNodeWithText(UiStrings.languageName("ru", "Русский"), useUnmergedTree = true).getBoundsInRoot()
        assertTrue(first.top == second.top && first.left < second.left)

        answer(200, """{"result":"おはよう"}""")
        kb.tap(japanese)
        waitFor { kb.text == "おはよう" }
        assertTrue(request().body.readUtf8().contains("\"target_language\":\"ja\""))
    }

    @Test
    fun toneSheetListsTonesAndOwnStylesAndRestyles() {
        settings.saveCustomStyles(listOf(CustomStyle("Pirate", "talk like a pirate")))
        settings.recordToneUsage("Pirate")
        val kb = keyboardOn("Hello friend")
        tapChip(UiStrings.style)
        listOf(UiStrings.toneBusiness, UiStrings.toneFriendly, "Pirate").forEach { assertTrue(it, exists(it)) }

        answer(200, """{"result":"Ahoy, matey"}""")
        kb.tap("Pirate")
        waitFor { kb.text == "Ahoy, matey" }
        val req = request()
        assertEquals("/text/stylize", req.path)
        // The request's style joins the custom style's title and its prompt with a colon and a
        // space.
        assertTrue(req.body.readUtf8().contains("\"style\":\"Pirate: talk like a pirate\""))
    }

    @Test
    fun smartReplySheetPutsTheTappedReplyInTheField() {
        IncomingContextRepository.addMessage(CapturedMessage("Are you coming?", isIncoming = true))
        val kb = KeyboardHarness(rule)
        // The field has no text here, so the incoming message alone is selected as the source and
        // becomes context_text in the request.
        kb.tap("Are you coming?")
        answer(200, """{"replies":["Yes, on my way","No, sorry"]}""")
        tapChip(UiStrings.smartReply)
        waitFor { exists("No, sorry") }
        assertTrue(request().body.readUtf8().contains("\"context_text\":\"Are you coming?\""))
        kb.tap("No, sorry")
        // Tapping a reply sets the field at once, so no waitFor is needed.
        assertEquals("No, sorry", kb.text)
    }

    @Test
    fun webSearchOpensTheChosenEngine() {
        settings.searchEngine = "duckduckgo"
        keyboardOn("best pizza")
        tapChip(UiStrings.webSearch)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Spaces in the query are encoded as plus signs.
        assertEquals("https://duckduckgo.com/?q=best+pizza", intent.dataString)
    }

    @Test
    fun placesSheetInsertsNameAddressAndMapLink() {
        val kb = keyboardOn("coffee nearby")
        answer(200, """{"options":[{"name":"Cafe Roma","address":"Main St 1","lat":1.0,"lon":2.0,
            "map_url":"https://maps.example/roma"}]}""")
        tapChip(UiStrings.place)
        waitFor { exists("Cafe Roma") }
        assertEquals("/device/find_places", request().path)
        kb.tap("Cafe Roma")
        // The inserted text is a pin emoji with the place name, then the address, then the map
        // link, each on its own line.
        assertEquals("📍 Cafe Roma\nMain St 1\nhttps://maps.example/roma", kb.text)
    }
}
