/*
 * Runs the same status check as the promo flow, with the card's shared state and callbacks, but
 * passes an extra true argument that the promo flow leaves out.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelnevik.keyboard.data.SettingsManager

internal class ApiConnectionCardStatusCheck(
    private val context: Context,
    private val settingsManager: SettingsManager,
    private val checkingState: MutableState<Boolean>,
    private val statusTextState: MutableState<String>,
    private val onServerTierChanged: (String) -> Unit,
    private val onOwnerChanged: (Boolean) -> Unit,
    private val statusOkState: MutableState<Boolean?>
) {
    /**
     * Suspends until runStatusCheck returns, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        runStatusCheck(
            context,
            settingsManager,
            checkingState,
            statusTextState,
            onServerTierChanged,
            onOwnerChanged,
            statusOkState,
            true
        )
    }
}
