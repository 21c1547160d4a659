package com.pelnevik.keyboard.ui.components

import com.pelnevik.keyboard.network.PlaceOption

/**
 * Which modal sheet the keyboard shows over its keys. None hides the sheet.
 */
sealed class ModalSheetType {
    object None : ModalSheetType()
    object Emoji : ModalSheetType()
    object Translate : ModalSheetType()
    object ToneOfVoice : ModalSheetType()
    data class SmartReply(val replies: List<String>) : ModalSheetType()
    data class Places(val places: List<PlaceOption>) : ModalSheetType()
}
