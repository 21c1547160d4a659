package com.pelnevik.keyboard.data

/**
 * A chat message read from the screen; [isIncoming] is true for the other side's bubbles.
 */
data class CapturedMessage(
    val text: String,
    val isIncoming: Boolean,
)
