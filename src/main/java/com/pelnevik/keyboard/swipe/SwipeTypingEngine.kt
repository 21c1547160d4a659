package com.pelnevik.keyboard.swipe

/** Abstraction over a swipe-decoding backend. */
interface SwipeTypingEngine {
    /** True when the backend is ready to decode gestures. */
    val isReady: Boolean

    /** Replaces the words the backend scores against. */
    fun setDictionary(words: List<WordEntry>)

    /** Resets the current gesture. */
    fun clearGesture()

    /** Feeds one finger position of the current gesture. */
    fun addPoint(x: Float, y: Float): Boolean

    /** Returns up to [max] candidate words for the current gesture. */
    fun candidates(max: Int = 3): List<String>
}
