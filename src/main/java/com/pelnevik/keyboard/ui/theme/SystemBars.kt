/*
 * Colors the host activity's status and navigation bars with the keyboard background for the
 * current theme and sets matching icon contrast.
 */
package com.pelnevik.keyboard.ui.theme

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
internal fun ApplySystemBars(darkTheme: Boolean) {
    val view = LocalView.current

    // SideEffect runs after every successful composition, so the bars follow theme changes.
    SideEffect {
        // If the view's context is not an Activity, nothing is changed.
        val activity = view.context as? Activity ?: return@SideEffect
        val window = activity.window ?: return@SideEffect
        val barColor = if (darkTheme) darkBackground else lightBackground

        @Suppress("DEPRECATION")
        window.statusBarColor = barColor.toArgb()
        @Suppress("DEPRECATION")
        window.navigationBarColor = barColor.toArgb()

        WindowCompat.getInsetsController(window, view).apply {
            // Light-appearance bars draw dark icons, hence the inverse of darkTheme.
            isAppearanceLightStatusBars = !darkTheme
            isAppearanceLightNavigationBars = !darkTheme
        }
    }
}
