/*
 * Enumerates two swipe engine kinds as plain constants with no data.
 */
package com.pelnevik.keyboard.swipe

enum class SwipeEngineType {
    NONE,
    ANYSOFT_KEYBOARD,
}
