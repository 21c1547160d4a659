package com.pelnevik.keyboard

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.settings.MainLooperToast
import com.pelnevik.keyboard.ui.settings.SubscriptionActivity
import com.pelnevik.keyboard.ui.settings.waitIdleUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w400dp-h2400dp", shadows = [MainLooperToast::class])
@RunWith(RobolectricTestRunner::class)
class ScreenSubscriptionTest {
    @get:Rule(order = 0) val drain = MainLooperDrain()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val bodies = ConcurrentHashMap<String, String>()
    @Volatile private var paid = false
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                bodies[request.path!!] = request.body.readUtf8()
                return MockResponse().setBody(when (request.path) {
                    "/device/subscribe" -> """{"claim_token":"CT1","payment_url":"https://pay.example/p/CT1"}"""
                    "/device/subscribe/claim/CT1" -> """{"status":"paid","token":"DT1","recovery_code":"RC-1111","pro_until":"2030-01-01"}"""
                        .also { paid = true }
                    "/device/subscription/recover" ->
                        """{"token":"DT2","recovery_code":"RC-2222","pro_until":"2031-01-01"}"""
                    "/device/owner-claim" -> """{"owner":true,"device_id":"d"}"""
                    else -> if (paid) """{"ok":true,"tier":"pro","pro_until":"2030-01-01"}""" else """{"ok":true,"tier":"free"}"""
                })
            }
        }
    }

    @After fun stop() = server.shutdown()

    private fun click(label: String) = rule.onNodeWithText(label).performClick()

    @Test
    fun buyCheckRestoreAndClaimOwner() {
        val settings = SettingsManager(ApplicationProvider.getApplicationContext())
        settings.serverUrl = server.url("/").toString()
        settings.isOwnerDevice = false
        ActivityScenario.launch(SubscriptionActivity::class.java).use { scenario ->
            rule.waitIdleUntil { bodies.containsKey("/device/status") }
            rule.onNodeWithText(UiStrings.subscriptionInactive).assertExists()
            fun startedUrl(): String? {
                var intent: Intent? = null
                rule.waitIdleUntil {
                    scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
                    intent != null
                }
                assertEquals(Intent.ACTION_VIEW, intent?.action)
                return intent?.dataString
            }

            // Buying a month, then a year, opens the payment page.
            click(UiStrings.subscriptionMonth)
            rule.waitIdleUntil { settings.pendingClaimToken == "CT1" }
            assertEquals("https://pay.example/p/CT1", startedUrl())
            assertEquals("""{"plan":"month"}""", bodies["/device/subscribe"])
            settings.pendingClaimToken = ""
            click(UiStrings.subscriptionYear)
            rule.waitIdleUntil { settings.pendingClaimToken == "CT1" }
            assertEquals("https://pay.example/p/CT1", startedUrl())
            assertEquals("""{"plan":"year"}""", bodies["/device/subscribe"])

            // The payment is checked: the device token, recovery code and expiry arrive.
            click(UiStrings.subscriptionCheckPayment)
            rule.waitIdleUntil { settings.deviceToken == "DT1" }
            rule.waitIdleUntil { rule.onAllNodesWithText("RC-1111").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(UiStrings.subscriptionUntil("2030-01-01")).assertExists()
            assertEquals("", settings.pendingClaimToken)

            // Restore by recovery code.
            rule.onNode(hasSetTextAction() and hasText(UiStrings.subscriptionRecoverLabel)).performTextInput(" RC-2222 ")
            click(UiStrings.subscriptionRecoverButton)
            rule.waitIdleUntil { settings.deviceToken == "DT2" }
            assertEquals("""{"code":"RC-2222"}""", bodies["/device/subscription/recover"])
            rule.waitIdleUntil { ShadowToast.getTextOfLatestToast() == UiStrings.subscriptionRecovered }
            assertEquals("2031-01-01", settings.proUntil)

            // Become the owner by code.
            rule.onNode(hasSetTextAction() and hasText(UiStrings.botLinkCodeLabel)).performTextInput("OWN-7")
            click(UiStrings.ownerClaim)
            rule.waitIdleUntil { settings.isOwnerDevice }
            assertEquals("""{"code":"OWN-7"}""", bodies["/device/owner-claim"])
            rule.waitIdleUntil { ShadowToast.getTextOfLatestToast() == UiStrings.ownerClaimed }
        }
    }
}
