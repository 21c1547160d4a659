/*
 * Value holding one key's label, optional hint, action, weight and long-press variants.
 */
package com.pelnevik.keyboard.model

data class KeyModel(
    val primaryText: String = "",
    val secondaryText: String? = null,
    val action: KeyAction = KeyAction.NONE,
    val weight: Float = 1f,
    val longPress: List<String> = emptyList()
) {
}
