/*
 * Runs the settings screen and, on first launch, a two-step onboarding dialog drawn over it. The
 * onboarding step is Compose snapshot state, so changes from dialog callbacks or the permission
 * result recompose the content and advance or hide the dialog. Step 0 asks for microphone access,
 * step 1 opens the system accessibility settings, and step 2 means onboarding is finished. The
 * theme mode is read once from SettingsManager into remembered state and written back whenever the
 * user changes it.
 */
package com.pelnevik.keyboard.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.ApplySystemBars

class SettingsActivity : ComponentActivity() {

    private lateinit var settingsManager: SettingsManager

    // Onboarding step; values below 2 show the onboarding dialog, 2 means done
    private var onboardingStep by mutableStateOf(2)

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val requestAudioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                Toast.makeText(this, UiStrings.micGranted, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, UiStrings.micDenied, Toast.LENGTH_LONG).show()
            }
            // The step advances whether or not permission was granted. The guard leaves any other
            // step untouched if a result arrives late.
            if (onboardingStep == 0) onboardingStep = 1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be created before the onboarding flag is read and before setContent uses it.
        settingsManager = SettingsManager(this)

        // Auto-start onboarding if first time
        if (!settingsManager.isOnboardingShown) {
            onboardingStep = 0
        } else {
            onboardingStep = 2
        }

        setContent {
            // On recreation this is read again from SettingsManager, which holds the last choice
            // because onThemeModeChange persists it.
            var currentThemeMode by remember { mutableStateOf(settingsManager.getThemeMode()) }
            
            // Any stored value other than "dark" or "light" follows the system setting.
            val isDark = when (currentThemeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            
            ApplySystemBars(isDark)

            // The settings screen below is always composed, and the dialog overlays it only for
            // steps 0 and 1.
            if (onboardingStep < 2) {
                OnboardingStepDialog(
                    step = onboardingStep,
                    onEnableMic = {
                        if (ContextCompat.checkSelfPermission(this@SettingsActivity, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                            requestAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            // When permission is already granted, no request is launched and the
                            // dialog goes straight to step 1.
                            onboardingStep = 1
                        }
                    },
                    onEnableKeyboard = {
                        // Mark guide as done
                        settingsManager.isOnboardingShown = true
                        onboardingStep = 2
                        // Directly open accessibility settings
                        val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        startActivity(intent)
                    },
                    onContinue = {
                        onboardingStep++
                    },
                    onSkip = {
                        settingsManager.isOnboardingShown = true
                        onboardingStep = 2
                    }
                )
            }

            // Theme changes update the local state first so the screen recolors at once, then
            // persist the mode.
            AiKeySettingsScreen(
                settingsManager = settingsManager,
                isDark = isDark,
                currentThemeMode = currentThemeMode,
                onThemeModeChange = { mode ->
                    currentThemeMode = mode
                    settingsManager.setThemeMode(mode)
                }
            )
        }
    }
}
