/*
 * Feeds the touch points of one gesture to the engine and totals the path length. On release it
 * returns up to three candidates, but only when the gesture was allowed to start and met both
 * thresholds.
 */
package com.pelnevik.keyboard.swipe

/**
 * State holder for the swipe gesture lifecycle.
 *
 * onDown resets state; onMove adds points; onUp finalizes and returns candidates.
 */
class SwipeGestureController(
    private val engine: SwipeTypingEngine,
    private val canStart: () -> Boolean = { true },
    private val minPoints: Int = 3,
    private val minTotalDistancePx: Float = 0f,
) {
    private var active = false
    private var points = 0
    private var totalDistance = 0f
    private var lastX = 0f
    private var lastY = 0f

    fun onDown(x: Float, y: Float) {
        engine.clearGesture()
        active = canStart()
        points = 0
        totalDistance = 0f
        lastX = x
        lastY = y
        // Only points the engine accepts are counted, so minPoints counts accepted samples rather
        // than touch events.
        if (active && engine.addPoint(x, y)) points++
    }

    fun onMove(x: Float, y: Float) {
        if (!active) return
        // Distance grows with every move, even when the engine rejects the point.
        totalDistance += kotlin.math.hypot((x - lastX).toDouble(), (y - lastY).toDouble()).toFloat()
        lastX = x
        lastY = y
        if (engine.addPoint(x, y)) points++
    }

    fun onUp(): List<String> {
        val shouldCommit = active && points >= minPoints && totalDistance >= minTotalDistancePx
        val out = if (shouldCommit) engine.candidates(3) else emptyList()
        // After release, onMove is ignored until the next onDown.
        engine.clearGesture()
        active = false
        return out
    }
}
