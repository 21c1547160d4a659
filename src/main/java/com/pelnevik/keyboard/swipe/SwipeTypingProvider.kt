package com.pelnevik.keyboard.swipe

/** Factory for swipe-typing engines. */
object SwipeTypingProvider {

    /** Creates an engine for [type], or null when that engine is disabled. */
    fun create(type: SwipeEngineType, keys: List<SwipeKey>): SwipeTypingEngine? =
        when (type) {
            // Each call builds a new engine for the given keys.
            SwipeEngineType.ANYSOFT_KEYBOARD -> AnySoftKeyboardSwipeEngine(keys)
            // Callers must handle null here.
            SwipeEngineType.NONE -> null
        }
}
