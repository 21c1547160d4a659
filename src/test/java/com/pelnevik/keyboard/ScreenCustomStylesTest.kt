/*
 * Runs the custom styles screen through add, edit and delete with the list at its limit, then
 * checks that the keyboard's tone sheet offers the edited style. Nine styles are saved through
 * SettingsManager before CustomStylesActivity starts, and the compose rule reaches that screen's
 * nodes. The outcome is read back from SettingsManager. The screen is closed before
 * KeyboardHarness builds the keyboard in the rule's own activity, and MainLooperDrain is ordered
 * outside the compose rule.
 */
package com.pelnevik.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.CustomStyle
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.settings.CustomStylesActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class ScreenCustomStylesTest {
    @get:Rule(order = 0) val drain = MainLooperDrain()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun stylesAreAddedUpToTenEditedDeletedAndOfferedByTheToneSheet() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val settings = SettingsManager(context)
        settings.saveCustomStyles((1..9).map { CustomStyle("Style $it", "") })
        val screen = ActivityScenario.launch(CustomStylesActivity::class.java)

        // The tenth style fills the list: adding is then disabled.
        rule.onNodeWithText(UiStrings.addStyle).performClick()
        rule.onNodeWithText(UiStrings.customStyleTitleLabel).performTextInput("Pirate")
        rule.onNodeWithText(UiStrings.customPromptLabel).performTextInput("Talk like a pirate")
        // More than one node shows the save label, so the first one is clicked.
        rule.onAllNodesWithText(UiStrings.save).onFirst().performClick()
        // Nine saved styles plus Pirate make ten, so adding is disabled and the limit notice is
        // shown.
        rule.onNodeWithText(UiStrings.addStyle).assertIsNotEnabled()
        rule.onNodeWithText(UiStrings.styleLimitReached).assertExists()

        // Edit.
        rule.onNodeWithText("Pirate").performClick()
        // onNodeWithText requires a single match, so after the click only one node shows Pirate,
        // and its whole text is replaced.
        rule.onNodeWithText("Pirate").performTextReplacement("Pirate captain")
        rule.onAllNodesWithText(UiStrings.save).onFirst().performClick()

        // Delete, confirmed in the dialog.
        rule.onNodeWithText("Style 1").performClick()
        rule.onNodeWithText(UiStrings.deleteStyle).performClick()
        rule.onNodeWithText(UiStrings.confirmDeleteTitle).assertExists()
        // yesDelete is matched only inside the dialog, so a node with the same text elsewhere
        // cannot be the one clicked.
        rule.onNode(hasText(UiStrings.yesDelete) and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText(UiStrings.addStyle).assertIsEnabled()
        // Deleting Style 1 leaves nine styles, so adding is enabled again. The edited style stays
        // last, with its new title and its original prompt.
        assertEquals((2..9).map { "Style $it" } + "Pirate captain", settings.customStyles().map { it.title })
        assertEquals("Talk like a pirate", settings.customStyles().last().prompt)
        screen.close()

        // The keyboard's tone sheet offers the style for a selected source.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "See you tomorrow"))
        val kb = KeyboardHarness(rule)
        // Tapping the clipboard text makes it the source for the style action.
        kb.tap("See you tomorrow")
        kb.tap(UiStrings.style)
        // The tone sheet is a scrollable list, and the check is that a node titled Pirate captain
        // can be scrolled to.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Pirate captain"))
    }
}
