/*
 * Clears the selected source only when it is a capture whose text is absent from the incoming
 * texts.
 */
package com.pelnevik.keyboard

import com.pelnevik.keyboard.model.SourceType

fun AiKeyBoardService.clearStaleCaptureSource(incomingTexts: List<String>) {
    val current = selectedSource
    if (current?.type == SourceType.CAPTURE && current.text !in incomingTexts) {
        selectedSource = null
    }
}
