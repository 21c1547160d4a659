package com.pelnevik.keyboard

import android.widget.Toast
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.components.ModalSheetType

suspend fun AiKeyBoardService.requestSmartReply(text: String) {
    val result = ApiClient.getSmartReplies(text)
    // Cleared before inspecting the result, so every outcome ends the loading state.
    isLoadingAi = false

    result.onSuccess { variants ->
        if (variants.isEmpty()) {
            Toast.makeText(this, UiStrings.aiNoVariants, Toast.LENGTH_SHORT).show()
        } else {
            activeSheet = ModalSheetType.SmartReply(variants)
        }
    }
    // Failures use a long toast, unlike the short one for no variants.
    result.onFailure { error ->
        Toast.makeText(this, UiStrings.aiError(describeAiFailure(error)), Toast.LENGTH_LONG).show()
    }
}
