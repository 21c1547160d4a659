/*
 * Redeems the entered code for this device, saves the returned token, recovery code and pro
 * expiry, then reruns the status check so the card shows the new tier. A failed result becomes a
 * promo message, and isRedeeming is reset at the end.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings

internal class ApiConnectionCardPromoRedeem(
    private val settingsManager: SettingsManager,
    private val promoCode: MutableState<String>,
    private val promoMessage: MutableState<String?>,
    private val context: Context,
    private val checkingState: MutableState<Boolean>,
    private val statusTextState: MutableState<String>,
    private val onServerTierChanged: (String) -> Unit,
    private val onOwnerChanged: (Boolean) -> Unit,
    private val statusOkState: MutableState<Boolean?>,
    private val isRedeeming: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val result = ApiClient.redeemPromo(promoCode.value.trim(), settingsManager.deviceId)
        if (result.isSuccess) {
            val resp = result.getOrThrow()
            // A blank token or recovery code leaves the saved value in place, while proUntil is
            // always overwritten.
            if (resp.token.isNotBlank()) {
                settingsManager.deviceToken = resp.token
                // Both copies of the token are updated before the status check below runs.
                ApiClient.deviceToken = resp.token
            }
            if (resp.recovery_code.isNotBlank()) {
                settingsManager.recoveryCode = resp.recovery_code
            }
            settingsManager.proUntil = resp.pro_until
            // Only the first ten characters of pro_until are shown, so any longer value is cut at
            // ten.
            promoMessage.value = UiStrings.promoActivated(resp.pro_until.take(10))
            promoCode.value = ""
            runStatusCheck(
                context,
                settingsManager,
                checkingState,
                statusTextState,
                onServerTierChanged,
                onOwnerChanged,
                statusOkState
            )
        }
        // On success exceptionOrNull is null, so this sets the message only for a failed result.
        result.exceptionOrNull()?.let { promoMessage.value = describePromoError(it) }
        isRedeeming.value = false
    }
}
