/*
 * Answers dictionary queries for the keyboard: prefix completions, next-word hints and spelling
 * corrections. At construction the entries are split into first-letter buckets, each pre-sorted so
 * that a scan from the front meets lemmas before inflections and frequent words before rare ones.
 * Both suggest and correctionFor walk a single bucket, so neither ever proposes a word with a
 * different first letter. A separate sorted lowercase array backs the exact-match check that
 * correctionFor runs before any search. The optional character and bigram models only refine
 * correction scoring or supply next words when present.
 */
package com.pelnevik.keyboard.swipe

import kotlin.math.abs

/**
 * Prefix predictor over the dictionary. Each first-letter bucket is sorted lemmas first,
 * then by frequency descending, so suggestions come most-likely first.
 */
class WordPredictor(
    entries: List<WordEntry>,
    private val charModel: CharNgramModel? = null,
    private val bigramModel: BigramModel? = null,
    /** Canonical forms (lemmas): these must keep their place in the ranking, never demoted. */
    lemmaWords: Set<String> = emptySet(),
) {
    /**
     * Lowercased so that isLemma matches whatever the case of the stored lemma or the queried
     * word. It is declared before byFirstChar because that initializer calls isLemma, and Kotlin
     * runs property initializers in declaration order.
     */
    private val lemmas: Set<String> = lemmaWords.map { it.lowercase() }.toSet()

    /**
     * Only letter-only words of two or more characters are bucketed, keyed by their lowercased
     * first letter, so lookups must use a lowercase key.
     */
    private val byFirstChar: Map<Char, List<WordEntry>> = entries
        .filter { it.text.length >= 2 && it.text.all(Char::isLetter) }
        .groupBy { it.text.first().lowercaseChar() }
        .mapValues { (_, bucket) ->
            // Lemmas first, then more frequent words first.
            bucket.sortedWith(
                compareByDescending<WordEntry> { isLemma(it.text) }
                    .thenByDescending { it.frequency },
            )
        }

    fun isLemma(word: String): Boolean = word.lowercase() in lemmas

    /**
     * Orders candidates: lemmas (canonical forms) before inflections, otherwise keeping
     * the original order.
     */
    fun orderSuggestions(words: List<String>): List<String> =
        words.withIndex()
            .sortedWith(compareByDescending<IndexedValue<String>> { isLemma(it.value) }.thenBy { it.index })
            .map { it.value }

    /** All dictionary words (lowercase, sorted) for exact-match and spell-correction checks. */
    private val knownWords: Array<String> = entries
        .filter { it.text.all(Char::isLetter) }
        .map { it.text.lowercase() }
        .distinct()
        .sorted()
        .toTypedArray()

    /** True if [word] is a dictionary word (case-insensitive). An exact match is never
     * "corrected" — even if a frequent word is one keystroke away. */
    fun isKnown(word: String): Boolean {
        if (word.isEmpty()) return false
        // Relies on knownWords being sorted in natural order. Unlike byFirstChar, it also holds
        // one-letter words.
        return knownWords.binarySearch(word.lowercase()) >= 0
    }

    /**
     * Correction for a word not found in the dictionary: the closest neighbor within a
     * bounded edit distance, preferring lemmas, then the character-model score, then
     * frequency. Returns null if it is not worth correcting (too short, contains
     * non-letters, or there are no sufficiently frequent neighbors).
     */
    fun correctionFor(word: String, minFrequency: Int = 2): String? {
        if (word.length < 3 || !word.all(Char::isLetter)) return null
        if (isKnown(word)) return null
        val lower = word.lowercase()
        // For example, "helo" (4 letters) allows one edit, while "recieve" (7 letters) allows two.
        val maxDistance = if (lower.length >= 5) 2 else 1
        val bucket = byFirstChar[lower.first()] ?: return null
        // Starting one above the allowed distance means the first accepted candidate always wins
        // through distance < bestDistance.
        var bestDistance = maxDistance + 1
        var bestScore = Double.NEGATIVE_INFINITY
        var best: WordEntry? = null
        for (entry in bucket) {
            // This is a cheap length check that skips the dynamic-programming run for words that
            // cannot be within range.
            if (abs(entry.text.length - lower.length) > maxDistance) continue
            val distance = editDistanceAtMost(lower, entry.text.lowercase(), maxDistance)
            if (distance > maxDistance) continue
            // A lemma one edit away is accepted even below minFrequency,
            // as long as its frequency is at least 1.
            val oneEditLemma = distance == 1 && entry.frequency >= 1 && isLemma(entry.text)
            if (entry.frequency < minFrequency && !oneEditLemma) continue
            // At distance 2, only frequent words are considered.
            if (distance == 2 && entry.frequency < DISTANCE_TWO_MIN_FREQUENCY) continue
            val score = charModel?.score(entry.text) ?: 0.0
            // At distance 2, the candidate must also score plausibly under the character model.
            if (distance == 2 && charModel != null && score < -5.0) continue
            // Preference: lower distance; with equal distance, lemma; then character-model
            // score; then frequency.
            val candidateLemma = isLemma(entry.text)
            val bestLemma = best?.let { isLemma(it.text) } ?: false
            val better =
                distance < bestDistance ||
                (distance == bestDistance && candidateLemma && !bestLemma) ||
                (distance == bestDistance && candidateLemma == bestLemma && score > bestScore) ||
                (distance == bestDistance && candidateLemma == bestLemma && score == bestScore &&
                    entry.frequency > (best?.frequency ?: -1))
            if (better) {
                bestDistance = distance
                bestScore = score
                best = entry
            }
        }
        val hit = best ?: return null
        // Only the case of the first letter is carried over. "Helo" yields a capitalized
        // correction, and an all-caps input also gets only its first letter capitalized.
        return if (word.first().isUpperCase()) capitalizeFirst(hit.text) else hit.text
    }

    /** Most likely following words (bigram), or an empty list if the model
     * does not cover the word or is not loaded. */
    fun nextWords(previous: String, limit: Int = 3): List<String> =
        bigramModel?.nextWords(previous, limit) ?: emptyList()

    /** Up to [limit] suggestions for the current word prefix (the letters in progress). */
    fun suggest(prefix: String, limit: Int = 4): List<String> {
        val p = prefix.trim().lowercase()
        if (p.isEmpty()) return emptyList()
        // The bucket order already ranks matches, so the first hits found are the highest-ranked
        // ones.
        val bucket = byFirstChar[p.first()] ?: return emptyList()
        val out = ArrayList<String>(limit)
        for (entry in bucket) {
            if (entry.text.startsWith(p, ignoreCase = true)) {
                // Adapt the case of the suggestion to what the user is typing:
                // ALL-CAPS prefix (two or more letters) -> ALL-CAPS word,
                // capitalized prefix -> Capitalized.
                val matched = matchCase(entry.text, prefix)
                // The comparison ignores case because the bucket may hold entries that differ only
                // in case. The earlier, higher-ranked one is kept.
                if (out.none { it.equals(matched, ignoreCase = true) }) {
                    out += matched
                    if (out.size >= limit) break
                }
            }
        }
        return out
    }

    private companion object {
        const val DISTANCE_TWO_MIN_FREQUENCY = 10
    }
}
