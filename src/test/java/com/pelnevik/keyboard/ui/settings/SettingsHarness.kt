package com.pelnevik.keyboard.ui.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowToast

/** Waits up to 30 s for [check], letting the main looper and Compose settle before each look. */
fun ComposeTestRule.waitIdleUntil(check: () -> Boolean) = waitUntil(30_000) { waitForIdle(); check() }

/**
 * SettingsActivity launched as the launcher does, after [setup] has written the settings, with
 * its server calls going to [server] and the onboarding already seen unless [setup] says otherwise.
 */
class SettingsHarness(val rule: ComposeTestRule, server: MockWebServer, setup: SettingsManager.() -> Unit = {}) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val settings = SettingsManager(app)
    lateinit var scenario: ActivityScenario<SettingsActivity>

    init {
        ApiClient.apiKeyInvalid = false
        ApiClient.deviceToken = ""
        settings.isOnboardingShown = true
        settings.serverUrl = server.url("/api").toString()
        settings.setup()
        launch()
    }

    fun launch() {
        scenario = ActivityScenario.launch(SettingsActivity::class.java)
        rule.waitForIdle()
    }

    fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo()

    fun tap(text: String) = click(node(text))

    fun click(node: SemanticsNodeInteraction) {
        node.performScrollTo().performClick()
        rule.waitForIdle()
    }

    fun dismiss() {
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
    }

    fun waitFor(text: String) = rule.waitIdleUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(check: () -> Boolean) = rule.waitIdleUntil(check)

    /** The first node [matcher] picks on the row of [label] or after it; with [below], under it. */
    fun beside(label: String, matcher: SemanticsMatcher, below: Boolean = false): SemanticsNodeInteraction {
        fun SemanticsNode.top() = positionInRoot.y
        fun SemanticsNode.bottom() = positionInRoot.y + size.height
        val anchor = node(label).fetchSemanticsNode()
        val all = rule.onAllNodes(matcher)
        val nodes = all.fetchSemanticsNodes()
        val pick = nodes.filter { if (below) it.top() >= anchor.bottom() else it.bottom() > anchor.top() + 1 }
            .minByOrNull { it.top() } ?: error("nothing beside $label")
        return all[nodes.indexOf(pick)]
    }

    fun switchOf(label: String) = beside(label, isToggleable())

    fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity

    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    companion object {
        fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        /** A stand-in server: [answer] first, then a free plan for /device/status, else 404. */
        fun standIn(answer: (path: String, request: RecordedRequest) -> MockResponse? = { _, _ -> null }) =
            MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse {
                        val path = request.requestUrl!!.encodedPath
                        return answer(path, request)
                            ?: if (path.endsWith("/device/status")) json("""{"tier":"free","owner":true}""")
                            else MockResponse().setResponseCode(404)
                    }
                }
                start()
            }
    }
}

/**
 * Under Compose's test dispatcher a coroutine goes on where its IO call ended, not on the main
 * thread as in the app, so a toast shown after a server call gets the main looper here.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    @RealObject private lateinit var real: Toast

    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Shadow.invokeConstructor(Toast::class.java, real,
        ClassParameter.from(Context::class.java, context), ClassParameter.from(Looper::class.java, looper ?: Looper.getMainLooper()))
}
