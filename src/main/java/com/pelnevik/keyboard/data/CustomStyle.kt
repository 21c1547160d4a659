package com.pelnevik.keyboard.data

/**
 * The user's own tone: a [title] shown in the tone sheet and a [prompt] sent with it.
 */
data class CustomStyle(
    val title: String,
    val prompt: String = "",
)
