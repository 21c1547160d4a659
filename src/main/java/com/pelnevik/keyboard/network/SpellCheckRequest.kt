package com.pelnevik.keyboard.network

/**
 * Body of the spelling fix: only the text to correct.
 */
data class SpellCheckRequest(
    val text: String
)
