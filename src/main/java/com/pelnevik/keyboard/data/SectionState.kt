package com.pelnevik.keyboard.data

/**
 * Decides a section's expanded state from a saved snapshot.
 */
object SectionState {

    /** How long a saved section snapshot stays authoritative. */
    const val TTL_MS = 3_600_000L

    /**
     * Expanded-while-fresh state for a section.
     *
     * [savedAt] is when the snapshot was recorded; [now] is the current wall-clock. While the
     * snapshot is within [TTL_MS], its [savedExpanded] flag is authoritative (`savedAt <= now`
     * guards clock skew). Once the window lapses or there is no snapshot (`savedAt <= 0`), fall
     * back to [fallback].
     */
    fun resolve(savedExpanded: Boolean, savedAt: Long, now: Long, fallback: Boolean): Boolean {
        if (savedAt <= 0L) return fallback
        // A snapshot dated in the future means the clock moved back, so it is ignored.
        if (now < savedAt) return fallback
        // Exactly one hour old is still fresh: savedAt 1000 and now 3_601_000 use the saved flag.
        if (now - savedAt > TTL_MS) return fallback
        return savedExpanded
    }
}
