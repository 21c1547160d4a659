/*
 * Holds string helpers used by WordPredictor: case matching for suggestions, first-letter
 * capitalization, and a bounded edit distance used to screen correction candidates.
 */

package com.pelnevik.keyboard.swipe

import kotlin.math.abs

/**
 * Adapts the case of the suggestion to what the user is typing: all-caps prefix (two or
 * more letters) -> all-caps word, capitalized prefix -> capitalized word, otherwise the
 * word as stored in the dictionary.
 */
fun matchCase(word: String, prefix: String): String {
    val letters = prefix.filter(Char::isLetter)
    if (letters.isEmpty()) return word
    return when {
        // For example, prefix "HE" turns "hello" into "HELLO", while a single capital "H" falls
        // through to the next branch and gives "Hello".
        letters.length >= 2 && letters.all(Char::isUpperCase) -> word.uppercase()
        letters.first().isUpperCase() -> capitalizeFirst(word)
        else -> word
    }
}

fun capitalizeFirst(word: String): String =
    if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)

/**
 * Returns the Damerau-Levenshtein distance between [a] and [b] (counting swapping
 * adjacent characters as one edit), but returns [limit]+1 as soon as it is
 * certain the distance exceeds [limit] — faster because it aborts early.
 */
internal fun editDistanceAtMost(a: String, b: String, limit: Int): Int {
    if (a == b) return 0
    if (abs(a.length - b.length) > limit) return limit + 1
    val m = a.length
    val n = b.length
    // Three rolling rows replace the full matrix. prev starts as the cost of reaching each prefix
    // of b from the empty prefix of a.
    var prev = IntArray(n + 1) { it }
    var cur = IntArray(n + 1)
    // Row two steps back, needed for transpositions.
    var two = IntArray(n + 1)
    for (i in 1..m) {
        cur[0] = i
        var rowMin = cur[0]
        for (j in 1..n) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            var v = minOf(
                cur[j - 1] + 1,       // insertion
                prev[j] + 1,          // deletion
                prev[j - 1] + cost,   // substitution
            )
            // Transposition of adjacent characters ("teh" -> "the").
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                v = minOf(v, two[j - 2] + 1)
            }
            cur[j] = v
            if (v < rowMin) rowMin = v
        }
        // Stopping here is sound because no later cell can drop back within limit. Each later cell
        // costs at least one more than some cell of this row, including cells reached by a
        // transposition that skips it.
        if (rowMin > limit) return limit + 1
        // The arrays are rotated instead of reallocated. After the swap, prev holds the row just
        // computed, which is why the result is read from prev[n].
        val oldest = two; two = prev; prev = cur; cur = oldest
    }
    // This also covers an empty a: the loop never runs and prev[n] equals n.
    return if (prev[n] > limit) limit + 1 else prev[n]
}
