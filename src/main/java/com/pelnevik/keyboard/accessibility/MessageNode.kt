package com.pelnevik.keyboard.accessibility

/**
 * Holds only plain values, so the filter works on it without framework node objects.
 */
data class MessageNode(
    val className: String,
    val text: String?,
    val isClickable: Boolean,
    val isCheckable: Boolean,
    val isEditable: Boolean,
    val parentClickable: Boolean,
    val parentClassName: String,
    val insideScrollableList: Boolean,
    val widthPx: Int = 0,
    val screenWidthPx: Int = 0,
    /** true = текст взят из contentDescription, а не из text. */
    val fromContentDescription: Boolean = false,
)
