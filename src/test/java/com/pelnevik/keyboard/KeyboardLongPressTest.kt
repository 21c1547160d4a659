package com.pelnevik.keyboard

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardLongPressTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** е→ё from the corner hint, the globe opens settings, the variant strip, Space opens emoji. */
    @Test
    fun longPressTypesVariantsAndOpensSheets() {
        val kb = KeyboardHarness(rule)
        kb.type("л"); kb.longPress("е")
        kb.tap("123"); kb.longPress("$")
        assertTrue(kb.shows("₹") && kb.shows("£"))
        kb.tap("₽")
        assertEquals("Лё₽", kb.text)
        assertTrue(!kb.shows("₹"))

        // A device has been up longer than the 700 ms the settings launch waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        kb.tap("ABC"); kb.longPress("🌐")
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started?.component?.className)

        kb.longPressSpace()
        assertTrue(kb.shows("😀"))
    }

    /** A tap in the emoji sheet types the emoji. */
    @Test
    fun emojiTapTypesIt() {
        val kb = KeyboardHarness(rule)
        kb.longPressSpace()
        kb.tap("😂")
        assertEquals("😂", kb.text)
    }
}
