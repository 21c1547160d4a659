package com.pelnevik.keyboard

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.settings.SettingsActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The start, not a test (scripts/start.sh runs it alone): Robolectric plays the host and no more.
 * It points serverUrl at the stand-in, binds AiKeyBoardService to a text field as the system does,
 * launches SettingsActivity as the launcher does, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        SettingsManager(ApplicationProvider.getApplicationContext()).serverUrl =
            System.getProperty("pelnevik.serverUrl") ?: "http://127.0.0.1:8765"

        val service = Robolectric.buildService(AiKeyBoardService::class.java).create().get()
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val field = EditText(activity)
                val info = EditorInfo().apply { packageName = "com.example.chat" }
                activity.setContentView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(field)
                    addView(service.onCreateInputView())
                })
                val connection = field.onCreateInputConnection(info)
                ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
                    ClassParameter.from(InputConnection::class.java, connection),
                    ClassParameter.from(EditorInfo::class.java, info),
                    ClassParameter.from(Boolean::class.javaPrimitiveType, false))
                service.onStartInputView(info, false)
            }
            print("AiKeyBoardService", settle())
        }
        // The keyboard has registered the device by now, so the settings show the server's plan.
        ActivityScenario.launch(SettingsActivity::class.java).use { print("SettingsActivity", settle()) }
    }

    /** Waits until the screens' text has not changed for two seconds (server answers arrive). */
    private fun settle(): List<String> {
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 20_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2_000) {
            Thread.sleep(200)
            compose.waitForIdle()
            val now = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
        }
        return last
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)

    private fun print(screen: String, texts: List<String>) {
        println("===== $screen =====")
        texts.filter { it.isNotBlank() }.forEach { println(it.replace('\n', ' ')) }
    }
}
