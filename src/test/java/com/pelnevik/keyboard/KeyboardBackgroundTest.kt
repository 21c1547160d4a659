package com.pelnevik.keyboard

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** API key registration (none / rejected), daily template sync, typed-character count. */
@RunWith(RobolectricTestRunner::class)
class KeyboardBackgroundTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test
    fun registersWhenKeyMissingOrRejectedSyncsDailyAndCountsTypedChars() {
        val registrations = AtomicInteger()
        val syncs = AtomicInteger()
        val rejectKey = AtomicBoolean(false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/device/register" -> "key${registrations.incrementAndGet()}"
                    .let { MockResponse().setBody("""{"shadow_code":"$it","api_key":"$it"}""") }
                "/parsers/sync_templates" -> syncs.incrementAndGet().let {
                    // As the server does: no key, or a rejected one, is answered 401.
                    if (rejectKey.get() || request.getHeader("X-API-Key") == null) MockResponse().setResponseCode(401)
                    else MockResponse().setBody("""{"saved":0,"owner_linked":false}""")
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        ApiClient.apiKeyInvalid = false
        val settings = SettingsManager(ApplicationProvider.getApplicationContext<Context>())
        settings.serverUrl = server.url("/").toString()
        val typedBefore = settings.typedChars

        // No key yet: the keyboard registers; the templates sync in the next session, with the key.
        val kb = KeyboardHarness(rule)
        kb.awaitUntil { settings.apiKey == "key1" }
        kb.restart()
        kb.awaitUntil { syncs.get() == 1 && settings.lastTemplateSyncAt != 0L }

        // Within the day: neither again; typed letters are counted.
        kb.restart()
        kb.type("да")
        assertEquals(typedBefore + 2, settings.typedChars)

        // A day later the server rejects the key on the sync...
        settings.lastTemplateSyncAt = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        rejectKey.set(true)
        kb.restart()
        kb.awaitUntil { syncs.get() == 2 && ApiClient.apiKeyInvalid }

        // ...so the next session registers again, and the one after retries the failed sync.
        rejectKey.set(false)
        kb.restart()
        kb.awaitUntil { settings.apiKey == "key2" }
        kb.restart()
        kb.awaitUntil { syncs.get() == 3 && settings.lastTemplateSyncAt != 0L }
        assertEquals(2, registrations.get())
    }
}
