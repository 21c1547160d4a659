/*
 * Holds the original text, the stylized text and the style used, and none of them has a default.
 */
package com.pelnevik.keyboard.network

data class StylizeResponse(
    val original: String,
    val stylized: String,
    val style_used: String,
)
