/*
 * Each click starts the connection check in the caller's scope and returns its Job, so the caller
 * can cancel it or wait for it.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelnevik.keyboard.data.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Нажатие «Проверить связь»: запускает проверку статуса с тостом в области видимости карточки.
 */
object ApiConnectionCardClick {
    fun onClick(
        scope: CoroutineScope,
        context: Context,
        settingsManager: SettingsManager,
        checkingState: MutableState<Boolean>,
        statusTextState: MutableState<String>,
        onServerTierChanged: (String) -> Unit,
        onOwnerChanged: (Boolean) -> Unit,
        statusOkState: MutableState<Boolean?>
    ): Job = scope.launch {
        // All states and callbacks pass through unchanged. ApiConnectionCardStatusCheck is built
        // from them and the result is called at once inside the coroutine, so its work runs in the
        // given scope and is cancelled along with it.
        ApiConnectionCardStatusCheck(
            context,
            settingsManager,
            checkingState,
            statusTextState,
            onServerTierChanged,
            onOwnerChanged,
            statusOkState
        )()
    }
}
