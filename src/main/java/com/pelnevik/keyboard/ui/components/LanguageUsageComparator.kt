package com.pelnevik.keyboard.ui.components

// Orders (name, code) pairs by descending usage count of the language code
internal class LanguageUsageComparator<T : Any>(
    private val languageUsage: Map<String, Int>
) : Comparator<Pair<T, String>> {
    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int {
        val usageA = languageUsage[a.second] ?: 0
        val usageB = languageUsage[b.second] ?: 0
        // Arguments are swapped so higher usage sorts first; unknown codes count as zero.
        return compareValues(usageB, usageA)
    }
}
