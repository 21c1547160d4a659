/*
 * Special functions a key can trigger; NONE marks plain character keys.
 */
package com.pelnevik.keyboard.model

enum class KeyAction {
    NONE, SHIFT, DELETE, SPACE, ENTER, SWITCH_LANGUAGE,
    SWITCH_TO_SYMBOLS, SWITCH_TO_MORE_SYMBOLS, SWITCH_TO_LETTERS,
    VOICE_INPUT, AI_MENU
}
