/*
 * Translates text into targetLang through the API and, on success, replaces the entire input with
 * the translation and names the language in a toast.
 */
package com.pelnevik.keyboard

import android.widget.Toast

import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings

internal suspend fun AiKeyBoardService.runApplyTranslation(text: String, targetLang: String) {
    val result = ApiClient.translate(text, targetLang)
    isLoadingAi = false
    result.onSuccess {
        replaceAllInput(it)
        Toast.makeText(
            this,
            UiStrings.translatedTo(targetLang),
            Toast.LENGTH_SHORT
        ).show()
    }
    // Failure leaves the input unchanged and reports the described error.
    result.onFailure { e ->
        Toast.makeText(
            this,
            UiStrings.translateError(describeAiFailure(e)),
            Toast.LENGTH_SHORT
        ).show()
    }
}
