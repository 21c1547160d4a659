package com.pelnevik.keyboard

import android.widget.Toast
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.components.ModalSheetType

suspend fun AiKeyBoardService.requestPlaces(text: String) {
    val result = ApiClient.findPlaces(text)
    // Cleared before inspecting the result, so success, an empty list and failure all end the
    // loading state.
    isLoadingAi = false

    // An empty list shows a toast instead of opening an empty sheet.
    result.onSuccess { items ->
        if (items.isEmpty()) {
            Toast.makeText(this, UiStrings.placeNotFound, Toast.LENGTH_SHORT).show()
        } else {
            activeSheet = ModalSheetType.Places(items)
        }
    }
    result.onFailure { error ->
        Toast.makeText(this, UiStrings.searchError(describeAiFailure(error)), Toast.LENGTH_SHORT).show()
    }
}
