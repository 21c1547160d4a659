/*
 * Keeps the time of the last typing event so callers can ask how much of the QUIET_WINDOW_MS
 * window is left. The clock can be swapped for tests.
 */
package com.pelnevik.keyboard.accessibility

object CapturePause {

    const val QUIET_WINDOW_MS = 1_200L

    @Volatile
    private var lastTypingAt: Long = 0L

    private var clock: () -> Long = { System.currentTimeMillis() }

    fun notifyTyping() {
        lastTypingAt = clock()
    }

    /** Оставшееся «тихое» время в мс. */
    fun remainingQuietMs(): Long {
        // Zero means no typing has been recorded, so there is no quiet time left.
        if (lastTypingAt == 0L) return 0L
        val elapsed = clock() - lastTypingAt
        if (elapsed >= QUIET_WINDOW_MS) return 0L
        // For example, typing 400 ms ago leaves 1200 - 400 = 800 ms.
        return (QUIET_WINDOW_MS - elapsed).coerceAtLeast(0L)
    }

    /** Недавно ли пользователь печатал. */
    fun isQuietNow(): Boolean = remainingQuietMs() > 0L

    internal fun resetForTest() {
        lastTypingAt = 0L
        clock = { System.currentTimeMillis() }
    }

    internal fun setClockForTest(source: () -> Long) {
        clock = source
    }
}
