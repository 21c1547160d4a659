package com.pelnevik.keyboard

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Robolectric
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
}
