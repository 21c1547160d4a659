package com.pelnevik.keyboard

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

typealias HostRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/**
 * Binds AiKeyBoardService to an EditText as the system does: the service's input view shown under
 * the field in the rule's activity, the field's InputConnection handed over through
 * doStartInput, then onStartInputView.
 */
class KeyboardHarness(val rule: HostRule, val info: EditorInfo = EditorInfo().apply { packageName = "com.example.chat" }) {
    val service: AiKeyBoardService = Robolectric.buildService(AiKeyBoardService::class.java).create().get()
    lateinit var editText: EditText

    init {
        rule.activityRule.scenario.onActivity { activity ->
            editText = EditText(activity)
            activity.setContentView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(editText)
                addView(service.onCreateInputView())
            })
            editText.requestFocus()
        }
        restart()
    }

    /** A new input session on the same field, as after the user taps it again. */
    fun restart() {
        rule.runOnUiThread {
            val connection = editText.onCreateInputConnection(info)
            ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
                ClassParameter.from(InputConnection::class.java, connection),
                ClassParameter.from(EditorInfo::class.java, info),
                ClassParameter.from(Boolean::class.javaPrimitiveType, false))
            service.onStartInputView(info, false)
        }
        rule.waitForIdle()
    }

    val text: String get() = editText.text.toString()

    fun tap(label: String, ignoreCase: Boolean = false) {
        rule.onNodeWithText(label, ignoreCase = ignoreCase, useUnmergedTree = true).performClick()
        rule.waitForIdle()
    }

    fun longPress(label: String) {
        rule.onNodeWithText(label, useUnmergedTree = true).performTouchInput { longClick() }
        rule.waitForIdle()
    }

    /** Taps the letter keys whatever case they show. */
    fun type(letters: String) = letters.forEach { tap(it.toString(), ignoreCase = true) }

    /**
     * From now on reports each change of the field to the service through onUpdateSelection, posted
     * after the edit as the system delivers it (suggestions follow the word being typed).
     */
    fun followSelection() = rule.runOnUiThread {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                editText.post {
                    val at = editText.selectionEnd
                    service.onUpdateSelection(at, at, at, at, -1, -1)
                }
            }
        })
    }

    /** Taps the space bar (it shows no text): the point between the 🌐 and "." keys. */
    fun tapSpace() {
        val at = spaceCenter()
        rule.onRoot(useUnmergedTree = true).performTouchInput { click(at) }
        rule.waitForIdle()
    }

    /** Long-presses the space bar (found as by tapSpace). */
    fun longPressSpace() {
        val at = spaceCenter()
        rule.onRoot(useUnmergedTree = true).performTouchInput { longClick(at) }
        rule.waitForIdle()
    }

    private fun spaceCenter() =
        (rule.onNodeWithText("🌐", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center +
            rule.onNodeWithText(".", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center) / 2f

    /** Taps the first node showing [label] (the "." key also shows "," in its corner). */
    fun tapFirst(label: String) {
        rule.onAllNodesWithText(label, useUnmergedTree = true)[0].performClick()
        rule.waitForIdle()
    }

    /** Holds the key down for [millis] ms, as for Delete's repeat. */
    fun hold(label: String, millis: Long) {
        rule.onNodeWithText(label, useUnmergedTree = true).performTouchInput { down(center); advanceEventTime(millis); up() }
        rule.waitForIdle()
    }

    /** Whether some node shows exactly [label]. */
    fun shows(label: String, ignoreCase: Boolean = false): Boolean =
        rule.onAllNodesWithText(label, ignoreCase = ignoreCase, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Puts [value] in the field with the cursor at its end, as if the user had typed it. */
    fun setField(value: String) {
        rule.runOnUiThread { editText.setText(value); editText.setSelection(value.length) }
        rule.waitForIdle()
    }

    /** Waits up to [timeoutMs] for work off the main thread (a server answer) to show. */
    fun awaitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; field: \"$text\"" }
            Thread.sleep(20)
        }
    }
}

/**
 * Outer rule (order = 0, the compose rule inside it): once the compose rule has torn down, runs
 * what Compose left on the main looper. Robolectric drops queued messages between tests; a dropped
 * AndroidUiDispatcher dispatch leaves Compose's global snapshot manager stuck, and every later
 * compose test in the JVM then never gets idle.
 */
class MainLooperDrain : ExternalResource() {
    override fun after() = shadowOf(Looper.getMainLooper()).idle()
}
