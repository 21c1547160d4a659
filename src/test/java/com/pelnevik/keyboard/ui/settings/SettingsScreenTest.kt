/*
 * Runs SettingsActivity under Robolectric with an empty Compose rule, launching it through
 * SettingsHarness in each test. Each test drives the screen by the visible UiStrings texts. It
 * then checks saved SettingsManager values, started intents, toasts or the window's status bar
 * colour. System state that the screen reads, such as enabled input methods, accessibility
 * services and permission answers, is set through Robolectric shadows. Lifecycle moves and
 * relaunches make the activity read that state again.
 */
package com.pelnevik.keyboard.ui.settings

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.AiKeyBoardService
import com.pelnevik.keyboard.accessibility.MessengerAccessibilityService
import com.pelnevik.keyboard.data.TypedCharacterStore
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.settings.SettingsHarness.Companion.standIn
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.lightBackground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test, so each test gets its own server; it answers
     * /device/status with a free plan and everything else with 404, and stop() shuts it down.
     */
    private val server = standIn()

    @After fun stop() = server.shutdown()

    @Test fun firstLaunchOnboardingAsksForTheMicThenOpensAccessibility() {
        // The harness marks onboarding as seen by default, so this setup undoes that to make the
        // first page show.
        val s = SettingsHarness(rule, server) { isOnboardingShown = false }
        rule.onNodeWithText(UiStrings.onboardingTitle(1, 2)).assertExists()
        rule.onNodeWithText(UiStrings.allow).performClick()
        // Robolectric records the permission request instead of showing a dialog, so the test
        // reads the request and answers it as granted itself.
        s.scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.waitForIdle()
        assertEquals(UiStrings.micGranted, s.toast)
        rule.onNodeWithText(UiStrings.onboardingTitle(2, 2)).assertExists()
        rule.onNodeWithText(UiStrings.openSettings).performClick()
        rule.waitForIdle()
        // The second page's button opens the system accessibility page; after that, onboarding is
        // recorded as shown and the page closes.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, s.startedIntent()?.action)
        assertTrue(s.settings.isOnboardingShown)
        rule.onNodeWithText(UiStrings.onboardingTitle(2, 2)).assertDoesNotExist()
    }

    @Test fun counterShowsTypedCharactersAndTheLiteraryMilestone() {
        // The count is reset before and after the test so that no other test starts from these 5
        // 200 characters.
        TypedCharacterStore.reset(ApplicationProvider.getApplicationContext())
        val s = SettingsHarness(rule, server) { addTypedChars(5200) }
        val books = UiStrings.literaryMilestones
        // node() fails when the text is missing, so each of these lines checks that its text is
        // shown; counts are grouped with a space.
        s.node("5 200")
        s.node(UiStrings.counterStep(books[1].title, "5 000"))
        s.node(UiStrings.counterNext(books[2].title, "4 800"))
        TypedCharacterStore.reset(s.app)
    }

    @Test fun warningsOpenTheSystemPagesAndGoOnceBothAreEnabled() {
        val s = SettingsHarness(rule, server)
        s.tap(UiStrings.enableKeyboard)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, s.startedIntent()?.action)
        s.tap(UiStrings.accessibility)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, s.startedIntent()?.action)

        // Marks this app's keyboard service and accessibility service as enabled in the shadows,
        // as if the user had turned both on in the system pages.
        s.scenario.onActivity { activity ->
            val pkg = activity.packageName
            shadowOf(activity.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
                listOf(InputMethodInfo(pkg, AiKeyBoardService::class.java.name, "PelneVik", null)))
            val service = AccessibilityServiceInfo().apply {
                resolveInfo = ResolveInfo().apply {
                    serviceInfo = ServiceInfo().apply { packageName = pkg; name = MessengerAccessibilityService::class.java.name }
                }
            }
            shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        }
        // Back from the system settings: the screen resumes and reads both flags again.
        s.scenario.moveToState(Lifecycle.State.STARTED)
        s.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        rule.onNodeWithText(UiStrings.enableKeyboard).assertDoesNotExist()
        rule.onNodeWithText(UiStrings.accessibility).assertDoesNotExist()
    }

    @Test fun themeAppliesAtOnceAndIsKept() {
        val s = SettingsHarness(rule, server)
        // onActivity runs the block before it returns, so c already holds the colour when the
        // function returns.
        fun barColor(): Int { var c = 0; s.scenario.onActivity { c = it.window.statusBarColor }; return c }
        // The status bar is light at first and again after choosing the system theme.
        assertEquals(lightBackground.toArgb(), barColor())
        s.tap(UiStrings.themeDark)
        assertEquals(darkBackground.toArgb(), barColor())
        // The activity is recreated to check that the dark choice was saved, not only applied.
        s.scenario.recreate()
        rule.waitForIdle()
        assertEquals(darkBackground.toArgb(), barColor())
        s.tap(UiStrings.themeSystem)
        assertEquals(lightBackground.toArgb(), barColor())
        assertEquals("system", s.settings.themeMode)
    }

    @Test fun togglesAreSavedAndTheirResetRestoresTheDefaults() {
        val s = SettingsHarness(rule, server)
        val labels = listOf(UiStrings.hapticsLabel, UiStrings.autoEmoji, UiStrings.swipeTyping,
            UiStrings.autocorrect, UiStrings.messageCapture)
        // The defaults follow the order of labels: haptics on, auto emoji off, and swipe,
        // autocorrect and message capture on.
        val defaults = listOf(true, false, true, true, true)
        fun saved() = with(s.settings) {
            listOf(isHapticEnabled, isAutoEmojiEnabled, isSwipeTypingEnabled, isAutocorrectEnabled, isMessageCaptureEnabled)
        }
        // One click on each switch flips every setting away from its default.
        labels.forEach { s.click(s.switchOf(it)) }
        assertEquals(defaults.map { !it }, saved())
        // The AI section is closed, so only the toggles card's reset is on screen and tap() finds
        // a single match.
        s.tap(UiStrings.resetSection)
        assertEquals(defaults, saved())
        // Checks the switches as well, so the screen agrees with the saved values.
        labels.zip(defaults).forEach { (label, on) -> s.switchOf(label).apply { if (on) assertIsOn() else assertIsOff() } }
    }

    @Test fun vibrationStrengthIsShownWhileVibrationIsOn() {
        val s = SettingsHarness(rule, server)
        s.node(UiStrings.hapticsStrength)
        // The slider is found by its SetProgress action, and setting it to 3 stores hapticStrength
        // 3.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertEquals(3, s.settings.hapticStrength)
        // Turning vibration off removes both the category row and the strength row.
        s.click(s.switchOf(UiStrings.hapticsLabel))
        rule.onNodeWithText(UiStrings.hapticsCategory).assertDoesNotExist()
        rule.onNodeWithText(UiStrings.hapticsStrength).assertDoesNotExist()
    }

    @Test fun aiSectionPicksTheSearchEngineOpensMyStylesAndResets() {
        val s = SettingsHarness(rule, server)
        s.tap(UiStrings.aiCategory)
        s.tap("Google")
        assertEquals("google", s.settings.searchEngine)
        // beside() picks the first openStyles button on the My styles row or after it.
        s.click(s.beside(UiStrings.myStyles, hasText(UiStrings.openStyles)))
        assertEquals(CustomStylesActivity::class.java.name, s.startedIntent()?.component?.className)
        // The AI section's reset is the last one on the screen (the toggles card has its own).
        s.click(rule.onAllNodesWithText(UiStrings.resetSection).onLast())
        assertEquals("yandex", s.settings.searchEngine)
    }

    @Test fun anOpenedSectionIsStillOpenWhenTheScreenIsOpenedAgain() {
        val s = SettingsHarness(rule, server)
        rule.onNodeWithText(UiStrings.languagesHint).assertDoesNotExist()
        s.tap(UiStrings.languagesTitle)
        s.node(UiStrings.languagesHint)
        // Closes the activity and launches a new one; the section is still open, so its open state
        // outlives the activity instance.
        s.scenario.close()
        s.launch()
        s.node(UiStrings.languagesHint)
    }
}
