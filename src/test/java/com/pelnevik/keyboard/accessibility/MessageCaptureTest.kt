package com.pelnevik.keyboard.accessibility

import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.KeyboardHarness
import com.pelnevik.keyboard.data.IncomingContextRepository
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Incoming chat messages on screen become the keyboard's capture chips. */
@RunWith(RobolectricTestRunner::class)
class MessageCaptureTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @After fun reset() = CapturePause.resetForTest()

    @Test
    fun incomingMessagesBecomeChipsUnlessTypingOrCaptureOff() {
        CapturePause.resetForTest()
        IncomingContextRepository.clear()
        ApiClient.apiKeyInvalid = false
        val settings = SettingsManager(ApplicationProvider.getApplicationContext<Context>()).apply {
            apiKey = "key"
            lastTemplateSyncAt = System.currentTimeMillis()
        }
        val kb = KeyboardHarness(rule)
        val service = Robolectric.buildService(MessengerAccessibilityService::class.java).create().get()
        val width = service.resources.displayMetrics.widthPixels

        // A chat window: a list of bubbles, incoming on the left, own ones on the right.
        fun show(vararg bubbles: Pair<String, Boolean>) {
            val list = AccessibilityNodeInfo.obtain().apply { className = "androidx.recyclerview.widget.RecyclerView" }
            bubbles.forEachIndexed { i, (text, incoming) ->
                shadowOf(list).addChild(AccessibilityNodeInfo.obtain().apply {
                    className = "android.widget.TextView"
                    this.text = text
                    val left = if (incoming) 0 else width * 2 / 3
                    setBoundsInScreen(Rect(left, i * 60, left + width / 3, i * 60 + 50))
                })
            }
            val root = AccessibilityNodeInfo.obtain().apply { className = "android.widget.FrameLayout" }
            shadowOf(root).addChild(list)
            shadowOf(service).setRootInActiveWindow(root)
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                .apply { packageName = "com.example.chat" })
            rule.waitForIdle()
        }
        fun chips(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

        show("Старое" to true, "Привет" to true, "Мой ответ" to false, "12:30" to true,
            "Как дела?" to true, "Привет" to true, "Ты где?" to true)
        assertEquals(listOf(0, 1, 1, 1, 0, 0), listOf("Старое", "Привет", "Как дела?", "Ты где?", "Мой ответ", "12:30").map(::chips))

        // Capture off: nothing is read, and the keyboard drops what it held.
        settings.isMessageCaptureEnabled = false
        show("Новое" to true)
        assertEquals(0, chips("Новое"))
        kb.restart()
        assertEquals(0, chips("Привет"))

        // Capture on but the user is typing (clock held, so the quiet time can't run out): not read.
        settings.isMessageCaptureEnabled = true
        CapturePause.setClockForTest { 1_000_000L }
        kb.type("д")
        show("Во время набора" to true)
        assertEquals(0, chips("Во время набора"))
    }
}
