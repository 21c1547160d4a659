/*
 * Exercises the server features of the settings screen against a MockWebServer built by serve().
 * serve() records each request's path and X-API-Key in calls, then passes the request to the
 * test's own answer function. When that function returns null, /device/status gets a free plan and
 * every other path gets 404. MainLooperToast is installed so that toasts shown after server calls
 * can be read through the harness. The screen's server calls finish asynchronously, so the tests
 * wait on visible text, toasts or saved settings.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelnevik.keyboard.data.LanguagePackStore
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.settings.SettingsHarness.Companion.json
import com.pelnevik.keyboard.ui.settings.SettingsHarness.Companion.standIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToast::class])
class SettingsServerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var server: MockWebServer? = null
    /** Path and X-API-Key of each request the stand-in got. */
    private val calls = Collections.synchronizedList(mutableListOf<Pair<String, String?>>())
    /**
     * The dispatcher thread writes this on /device/dev-tier while the test thread sets and reads
     * it.
     */
    @Volatile private var serverTier = "pro"

    /**
     * server is null until serve() runs, hence the null-safe call.
     */
    @After fun stop() { server?.shutdown() }

    private fun serve(answer: (String, okhttp3.mockwebserver.RecordedRequest) -> MockResponse?) =
        standIn { path, request ->
            calls += path to request.getHeader("X-API-Key")
            answer(path, request)
        }.also { server = it }

    @Test fun ownerPlanBlockSwitchesChecksRefreshesAndResets() {
        val s = SettingsHarness(rule, serve { path, request ->
            when {
                // Answers with serverTier, so a plan set through /device/dev-tier is what later
                // status checks see.
                path.endsWith("/device/status") -> json("""{"tier":"$serverTier","owner":true}""")
                path.endsWith("/device/dev-tier") -> {
                    // Keeps the tier sent in the JSON body.
                    serverTier = JSONObject(request.body.readUtf8()).getString("tier")
                    json("{}")
                }
                else -> null
            }
        })
        // The badge shows the server's plan over the cached "free".
        s.waitFor(" PRO ")
        s.tap(UiStrings.subscriptionTitle)
        s.node(UiStrings.tariffPro)
        s.node(UiStrings.refreshStatus).assertIsNotEnabled()
        s.tap(UiStrings.check)
        s.waitUntil { s.settings.userTier == "pro" }

        // The confirmation dialog is closed with OK, then the test checks that the server got
        // "start" and the badge followed.
        s.tap(UiStrings.enableStart)
        s.waitFor(UiStrings.tierChanged("start"))
        s.dismiss()
        assertEquals("start", serverTier)
        s.waitFor(" START ")
        s.node(UiStrings.tariffStart)

        // Changes only the server side, so PRO can come back only through a refresh.
        serverTier = "pro"
        s.tap(UiStrings.refreshStatus)
        s.waitFor(" PRO ")

        // After the reset the cached tier is free, although the server would still answer pro.
        s.tap(UiStrings.resetSettings)
        s.waitFor(UiStrings.resetDone)
        s.dismiss()
        s.waitFor(" FREE ")
        assertEquals("free", s.settings.userTier)

        // Several nodes carry subscriptionOpen, so the first one is clicked.
        s.click(rule.onAllNodesWithText(UiStrings.subscriptionOpen).onFirst())
        assertEquals(SubscriptionActivity::class.java.name, s.startedIntent()?.component?.className)
    }

    @Test fun languagesKeepOneEnabledAndADictionaryPackDownloadsUpdatesAndGoes() {
        // 600 lines of a word and a frequency, from "wort1 999" down to "wort600 400".
        val pack = (1..600).joinToString("\n") { "wort$it ${1000 - it}" }
        val s = SettingsHarness(rule, serve { path, request ->
            when {
                !path.endsWith("/packs/de.aiclang") -> null
                // A request that carries ETag v1 gets 304, so the second request reports the pack
                // as up to date.
                request.getHeader("If-None-Match") == "v1" -> MockResponse().setResponseCode(304)
                else -> MockResponse().setHeader("ETag", "v1").setBody(pack)
            }
        })
        s.tap(UiStrings.languagesTitle)
        s.click(s.switchOf("Русский"))
        s.click(s.switchOf("English"))
        assertEquals(setOf("en"), s.settings.enabledLanguages)
        // The English switch itself must still read on, not only the saved set.
        s.switchOf("English").assertIsOn()
        s.click(s.switchOf("Deutsch"))
        assertEquals(setOf("en", "de"), s.settings.enabledLanguages)

        // below = true looks for the button under the Deutsch row, not on it.
        s.click(s.beside("Deutsch", hasText(UiStrings.dictionaryDownload), below = true))
        // The download finishes asynchronously, so the test waits for the toast.
        s.waitUntil { s.toast == UiStrings.dictionaryDownloaded }
        assertTrue(LanguagePackStore.isInstalled(s.app.filesDir, "de"))
        s.click(s.beside("Deutsch", hasText(UiStrings.dictionaryUpdate), below = true))
        s.waitUntil { s.toast == UiStrings.dictionaryUpToDate }
        s.click(s.beside("Deutsch", hasText(UiStrings.dictionaryRemove), below = true))
        // This is read without waiting: the remove toast is already shown when click() returns.
        assertEquals(UiStrings.dictionaryRemoved, s.toast)
        assertFalse(LanguagePackStore.isInstalled(s.app.filesDir, "de"))
        // The download button is back once the pack is gone.
        s.beside("Deutsch", hasText(UiStrings.dictionaryDownload), below = true)
    }

    @Test fun apiConnectionReRegistersARejectedKeyChecksAiAndRedeemsAPromo() {
        val fresh = "fresh-key-123"
        val s = SettingsHarness(rule, serve { path, request ->
            when {
                // Only the fresh key is accepted; "stale-key-1" and "rejected-key" get 401.
                path.endsWith("/device/status") ->
                    if (request.getHeader("X-API-Key") == fresh) json("""{"tier":"pro","owner":true}""")
                    else MockResponse().setResponseCode(401)
                // Registration hands out the fresh key, which the screen then saves as apiKey.
                path.endsWith("/device/register") -> json("""{"shadow_code":"$fresh","api_key":"$fresh"}""")
                path.endsWith("/device/check-ai") -> json("""{"ok":true,"tier":"pro"}""")
                path.endsWith("/device/redeem-promo") ->
                    if (JSONObject(request.body.readUtf8()).getString("code") == "SPRING")
                        json("""{"token":"tok-1","recovery_code":"RC-1","pro_until":"2030-05-01T00:00:00"}""")
                    else MockResponse().setResponseCode(404)
                else -> null
            }
        }) { apiKey = "stale-key-1" }
        // Opening the section checks the connection: the stale key is rejected, the device registers anew.
        s.tap(UiStrings.apiCategory)
        s.waitFor(UiStrings.serverPlan("PRO"))
        assertEquals(fresh, s.settings.apiKey)

        // A new base under /v2/ puts that prefix on every later path, so calls can tell these
        // requests apart.
        val newUrl = server!!.url("/v2/").toString()
        rule.onNodeWithText(UiStrings.urlLabel).performScrollTo().performTextReplacement(newUrl)
        rule.onNodeWithText(UiStrings.keyLabel).performScrollTo().performTextReplacement("rejected-key")
        assertEquals("rejected-key", s.settings.apiKey)
        // Clearing calls leaves only the requests made by the connection check.
        calls.clear()
        s.tap(UiStrings.checkConnection)
        // A status call on the new base with the fresh key shows that the rejected key got 401 and
        // was replaced by registering again.
        s.waitUntil { calls.lastOrNull() == "/v2/device/status" to fresh }
        assertEquals(fresh, s.settings.apiKey)

        s.tap(UiStrings.checkAi)
        s.waitFor(UiStrings.aiOk)
        rule.onNodeWithText(UiStrings.promoLabel).performScrollTo().performTextReplacement("SPRING")
        s.tap(UiStrings.promoActivate)
        // The shown expiry is the date part of pro_until.
        s.waitFor(UiStrings.promoActivated("2030-05-01"))
        // The token from the promo answer is saved as deviceToken.
        assertEquals("tok-1", s.settings.deviceToken)
    }
}
