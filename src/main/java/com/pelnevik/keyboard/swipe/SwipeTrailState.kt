package com.pelnevik.keyboard.swipe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot

/**
 * Live swipe path for the trail overlay. Each added point replaces the list with a new one, so
 * observers are notified only when a point is actually added. Points closer than [minStepPx] to
 * the previous one are skipped, and at most [maxPoints] are kept.
 */
class SwipeTrailState(
    private val minStepPx: Float = 2f,
    private val maxPoints: Int = 120,
) {
    var points by mutableStateOf<List<Offset>>(emptyList())
        private set

    val isActive: Boolean get() = points.isNotEmpty()

    fun start(point: Offset) {
        points = listOf(point)
    }

    fun add(point: Offset) {
        // Once full, new points are dropped rather than the oldest, so the trail stops growing.
        if (points.size >= maxPoints) return
        val last = points.lastOrNull()
        // With the default 2px step, a point 1.5px from the last is skipped.
        if (last != null && hypot(point.x - last.x, point.y - last.y) < minStepPx) return
        points = points + point
    }

    fun clear() {
        if (points.isNotEmpty()) points = emptyList()
    }
}
