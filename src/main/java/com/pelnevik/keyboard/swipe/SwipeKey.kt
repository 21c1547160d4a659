package com.pelnevik.keyboard.swipe

/** A key as seen by the swipe-typing detector: its letter and on-screen center. */
data class SwipeKey(val code: Char, val centerX: Float, val centerY: Float) {
    /**
     * Skips the square root; squared values still rank keys by nearness, e.g. 3,4 gives 25.
     */
    fun squaredDistanceFrom(x: Float, y: Float): Float {
        val dx = centerX - x
        val dy = centerY - y
        return dx * dx + dy * dy
    }
}
