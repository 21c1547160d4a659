package com.pelnevik.keyboard

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.MessageTemplate
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.settings.MainLooperToast
import com.pelnevik.keyboard.ui.settings.TemplatesActivity
import com.pelnevik.keyboard.ui.settings.waitIdleUntil
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough for the whole list, so no lazy-list scrolling is needed.
@Config(qualifiers = "w400dp-h2400dp", shadows = [MainLooperToast::class])
@RunWith(RobolectricTestRunner::class)
class ScreenTemplatesTest {
    @get:Rule(order = 0) val drain = MainLooperDrain()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/device/link") """{"linked":true,"username":"bob"}""" else """{"saved":1}""")
        }
    }

    @After fun stop() = server.shutdown()

    private var taken = 0

    private fun nextRequest(): RecordedRequest {
        rule.waitIdleUntil { server.requestCount > taken }
        taken++
        return server.takeRequest(1, TimeUnit.SECONDS)!!
    }

    /** The next request must be a template sync; returns its body. */
    private fun synced(): String {
        val request = nextRequest()
        assertEquals("POST /parsers/sync_templates", "${request.method} ${request.path}")
        return request.body.readUtf8()
    }

    @Test
    fun templatesAreAddedEditedDeletedSyncedAndTheBotIsLinked() {
        val settings = SettingsManager(ApplicationProvider.getApplicationContext())
        settings.serverUrl = server.url("/").toString()
        settings.saveTemplates(listOf(MessageTemplate("/hi", "Hello there", false)))
        ActivityScenario.launch(TemplatesActivity::class.java).use {

            // Built-in and own templates are listed.
            rule.onNodeWithText("/crypto").assertExists()
            rule.onNodeWithText("/hi").assertExists()

            // Add.
            rule.onNodeWithText(UiStrings.templateAdd).performClick()
            rule.onNodeWithText(UiStrings.templateCommandLabel).performTextInput("/sig")
            rule.onNodeWithText(UiStrings.templateTextLabel).performTextInput("Best regards")
            rule.onNodeWithText(UiStrings.done).performClick()
            rule.onNodeWithText("/sig").assertExists()
            assertTrue(synced().contains(""""command":"/sig","text":"Best regards","is_prompt":false"""))

            // Edit.
            rule.onNodeWithText("/sig").performClick()
            rule.onNodeWithText("Best regards").performTextReplacement("Kind regards")
            rule.onNodeWithText(UiStrings.done).performClick()
            rule.onNodeWithText("Kind regards").assertExists()
            assertTrue(synced().contains("Kind regards"))

            // Delete, confirmed in the dialog.
            rule.onNodeWithText("/hi").performClick()
            rule.onNodeWithText(UiStrings.yesDelete).performClick()
            rule.onNodeWithText(UiStrings.templateDeleteConfirm).assertExists()
            rule.onNode(hasText(UiStrings.yesDelete) and hasAnyAncestor(isDialog())).performClick()
            val afterDelete = synced()
            assertTrue(!afterDelete.contains("/hi") && afterDelete.contains("/sig"))
            assertEquals(listOf("/sig"), settings.templates().map { it.command })

            // Link the bot with its code; the templates are then sent again.
            rule.onNodeWithText(UiStrings.botLinkTitle).performClick()
            rule.onNodeWithText(UiStrings.botLinkCodeLabel).performTextInput("482913")
            rule.onNodeWithText(UiStrings.botLinkButton).performClick()
            val link = nextRequest()
            assertEquals("/device/link", link.path)
            assertEquals("""{"code":"482913"}""", link.body.readUtf8())
            rule.waitIdleUntil { settings.botLinked }
            rule.onAllNodesWithText(UiStrings.botLinkLinked).onFirst().assertExists()
            assertTrue(synced().contains("/sig"))
        }
    }
}
