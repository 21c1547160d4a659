/*
 * Carries the text and the target language for a translation request.
 */
package com.pelnevik.keyboard.network

data class TranslateRequest(
    val text: String,
    val target_language: String
)
