package com.pelnevik.keyboard.network

/**
 * The recognized text; a missing field reads as an empty string.
 */
data class SpeechToTextResponse(
    val text: String = ""
)
