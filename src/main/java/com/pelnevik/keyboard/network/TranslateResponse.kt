/*
 * Holds the original text, its translation and the detected source language.
 */
package com.pelnevik.keyboard.network

data class TranslateResponse(
    val original: String,
    val translated: String,
    val detected_source: String
)
