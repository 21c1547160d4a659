package com.pelnevik.keyboard.swipe

import android.content.res.AssetManager
import kotlin.math.ln

/**
 * Character n-gram language model.
 *
 * Tables of `(n-gram, smoothed log-probability)` for n in [3..5], loaded
 * from `assets/swipe/char_<n>grams.txt` (lines of `ngram count`).
 *
 * Scoring approach
 *   For a candidate word W:
 *     score(W) = (Σ over its n-grams log P(n-gram)) / (#n-grams)
 *   Averaging over the n-grams keeps longer words from being penalised
 *   just for having more terms in the sum.
 */
class CharNgramModel private constructor(
    private val tables: Map<Int, Map<String, Double>>,
) {
    /**
     * Per-n-gram-averaged log-probability under the loaded model.
     * Returns `Double.NEGATIVE_INFINITY` when the word has no n-grams to score.
     */
    fun score(word: String): Double {
        val text = word.lowercase()
        var totalLogProb = 0.0
        var ngramCount = 0
        for (n in N_GRAM_RANGE) {
            val table = tables[n] ?: continue
            if (text.length < n) continue
            for (i in 0..(text.length - n)) {
                val key = text.substring(i, i + n)
                // Unseen n-grams get a fixed floor of e^-12 (~6.1e-6).
                val logProb = table[key] ?: -12.0
                totalLogProb += logProb
                ngramCount++
            }
        }
        if (ngramCount == 0) return Double.NEGATIVE_INFINITY
        return totalLogProb / ngramCount
    }

    companion object {
        private val N_GRAM_RANGE = 3..5

        fun load(assets: AssetManager): CharNgramModel? {
            val tables = HashMap<Int, Map<String, Double>>()
            for (n in N_GRAM_RANGE) {
                val asset = "swipe/char_${n}grams.txt"
                val counts = HashMap<String, Int>()
                var total = 0L
                try {
                    assets.open(asset).bufferedReader().useLines { lines ->
                        for (line in lines) {
                            if (line.isBlank() || line.startsWith("#")) continue
                            val parts = line.trim().split(Regex("\\s+"))
                            if (parts.size != 2) continue
                            val c = parts[1].toIntOrNull() ?: continue
                            counts[parts[0]] = c
                            total += c
                        }
                    }
                } catch (_: Exception) {
                    continue
                }
                if (counts.isEmpty() || total <= 0) continue
                // Add-one smoothed log-probabilities; vocabulary size is the
                // number of unique n-grams at this order.
                val alpha = 1.0
                val denom = total.toDouble() + alpha * counts.size
                tables[n] = counts.mapValues { (_, c) ->
                    ln((c + alpha) / denom)
                }
            }
            return if (tables.isEmpty()) null else CharNgramModel(tables)
        }
    }
}
