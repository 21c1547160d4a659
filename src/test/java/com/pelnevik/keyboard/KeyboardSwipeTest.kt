/*
 * Checks that a swipe over the letters of привет commits the word with a space, and that a trail
 * is drawn only while the finger is down. trailDrawn renders the activity's decor view into a
 * bitmap canvas, and the key centres are read from the semantics tree.
 */
package com.pelnevik.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardSwipeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** Whether the screen draws a path (the trail), read from Robolectric's record of the drawing. */
    private fun trailDrawn(): Boolean {
        var drawn = false
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            view.draw(canvas)
            // Robolectric's shadow canvas records draw calls as text, and a drawn path shows up in
            // that text as "Path [".
            drawn = "Path [" in shadowOf(canvas).description
        }
        return drawn
    }

    @Test
    fun swipeAcrossLettersCommitsTheWordAndDrawsTheTrail() {
        val kb = KeyboardHarness(rule)
        kb.awaitUntil { kb.service.swipeControllerState != null } // the dictionary is loaded
        val keys = "привет".map {
            rule.onNodeWithText(it.toString(), ignoreCase = true, useUnmergedTree = true)
                .fetchSemanticsNode().boundsInRoot.center
        }
        assertEquals(false, trailDrawn())
        rule.onRoot(useUnmergedTree = true).performTouchInput {
            down(keys.first())
            // Each pair of neighbouring keys is crossed in five equal steps, at 20%, 40%, 60%, 80%
            // and 100% of the way, and no up is sent, so the gesture is still in progress.
            keys.zipWithNext().forEach { (a, b) -> (1..5).forEach { moveTo(a + (b - a) * (it / 5f)) } }
        }
        assertEquals(true, trailDrawn())
        rule.onRoot(useUnmergedTree = true).performTouchInput { up() }
        rule.waitForIdle()
        assertEquals("Привет ", kb.text)
        // Once the finger lifts the trail is gone again, as it was before the swipe.
        assertEquals(false, trailDrawn())
    }
}
