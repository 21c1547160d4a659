/*
 * Restyles text in the given tone through the API and replaces the whole input with the result;
 * toneName only labels the toast.
 */
package com.pelnevik.keyboard

import android.widget.Toast

import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings

internal suspend fun AiKeyBoardService.runApplyTone(text: String, effectiveTone: String, toneName: String) {
    val result = ApiClient.stylize(text, effectiveTone)
    // Reset before the result is checked, so both outcomes end loading.
    isLoadingAi = false
    result.onSuccess {
        replaceAllInput(it)
        Toast.makeText(this, UiStrings.toneChanged(toneName), Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(
            this,
            UiStrings.styleError(describeAiFailure(e)),
            Toast.LENGTH_SHORT
        ).show()
    }
}
