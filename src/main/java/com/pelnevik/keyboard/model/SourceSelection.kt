package com.pelnevik.keyboard.model

/** Выбранный исходный текст и его источник. */
data class SourceSelection(
    val type: SourceType,
    val text: String
)
