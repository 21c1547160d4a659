/*
 * Wraps a single required context_text string.
 */
package com.pelnevik.keyboard.network

data class SmartReplyRequest(
    val context_text: String
)
