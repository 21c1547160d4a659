/*
 * Sends text to the API for spelling correction and replaces the whole input with the corrected
 * version, toasting success or the described error.
 */
package com.pelnevik.keyboard

import android.widget.Toast

import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings

internal suspend fun AiKeyBoardService.runFixSpelling(text: String) {
    val result = ApiClient.fixSpelling(text)
    isLoadingAi = false
    result.onSuccess {
        replaceAllInput(it)
        Toast.makeText(this, UiStrings.fixDone, Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e ->
        Toast.makeText(this, UiStrings.error(describeAiFailure(e)), Toast.LENGTH_SHORT).show()
    }
}
