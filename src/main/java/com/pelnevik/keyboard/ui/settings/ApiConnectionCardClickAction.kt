/*
 * Wraps the connection-check click handler as an object that can be passed wherever a no-argument
 * function is expected. It holds the card's state and callbacks and hands them unchanged to
 * ApiConnectionCardClick.onClick on each call.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelnevik.keyboard.data.SettingsManager
import kotlinx.coroutines.CoroutineScope

class ApiConnectionCardClickAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val settingsManager: SettingsManager,
    private val checkingState: MutableState<Boolean>,
    private val statusTextState: MutableState<String>,
    private val onServerTierChanged: (String) -> Unit,
    private val onOwnerChanged: (Boolean) -> Unit,
    private val statusOkState: MutableState<Boolean?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Returns whatever the handler returns, so callers get the same result as a direct call.
        return ApiConnectionCardClick.onClick(
            scope,
            context,
            settingsManager,
            checkingState,
            statusTextState,
            onServerTierChanged,
            onOwnerChanged,
            statusOkState
        )
    }
}
