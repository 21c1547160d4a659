/*
 * Pairs an original string with a corrected one, and both are required.
 */
package com.pelnevik.keyboard.network

data class SpellCheckResponse(
    val original: String,
    val corrected: String
)
