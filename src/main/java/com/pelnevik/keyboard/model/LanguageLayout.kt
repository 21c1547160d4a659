package com.pelnevik.keyboard.model

/**
 * Схема печатного слоя под конкретный язык: только буквы.
 * @param rows строки букв.
 * @param longPress символ → список вариантов для поп-апа при долгом
 *   нажатии.
 */
data class LanguageLayout(
    val id: String,
    val title: String,
    val rows: List<List<String>>,
    val longPress: Map<Char, List<String>> = emptyMap()
)
