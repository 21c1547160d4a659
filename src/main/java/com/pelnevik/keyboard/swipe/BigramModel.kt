package com.pelnevik.keyboard.swipe

import android.content.res.AssetManager

/**
 * Word bigrams used to suggest the next word after a committed one.
 *
 * Loaded from `assets/swipe/bigrams.txt`, lines of `prev next count`. When
 * the asset is missing or yields no entries, [Companion.load] returns null.
 */
class BigramModel private constructor(
    private val byPrevious: Map<String, List<Pair<String, Int>>>,
) {
    /** Up to [limit] most-likely next words after [previous] (lowercase). */
    fun nextWords(previous: String, limit: Int = 3): List<String> {
        val entries = byPrevious[previous.lowercase()] ?: return emptyList()
        return entries.take(limit).map { it.first }
    }

    companion object {
        private const val MAX_NEXT_PER_WORD = 8

        fun load(assets: AssetManager): BigramModel? {
            val map = HashMap<String, MutableList<Pair<String, Int>>>()
            return try {
                assets.open("swipe/bigrams.txt").bufferedReader().useLines { lines ->
                    for (line in lines) {
                        if (line.isBlank() || line.startsWith("#")) continue
                        val parts = line.trim().split(Regex("\\s+"))
                        if (parts.size != 3) continue
                        val count = parts[2].toIntOrNull() ?: continue
                        map.getOrPut(parts[0].lowercase()) { mutableListOf() }
                            .add(parts[1].lowercase() to count)
                    }
                }
                if (map.isEmpty()) null
                else BigramModel(map.mapValues { (_, v) ->
                    v.sortedByDescending { it.second }.take(MAX_NEXT_PER_WORD)
                })
            } catch (_: Exception) {
                null
            }
        }
    }
}
