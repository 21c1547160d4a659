/*
 * Turns word-list lines of a word and an optional count into entries in input order, keeping
 * duplicates as separate entries.
 */
package com.pelnevik.keyboard.swipe

/** Parses dictionary lines into word entries; blank lines and `#` comments are skipped. */
object SwipeDictionary {
    fun parse(lines: Sequence<String>): List<WordEntry> {
        val out = ArrayList<WordEntry>()
        lines.forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            // The split limit of two keeps everything after the first whitespace together, so
            // "hello 4 2" yields "4 2" and frequency 0.
            val parts = line.split(Regex("\\s+"), 2)
            val word = parts[0]
            if (word.isEmpty()) return@forEach
            val frequency = parts.getOrNull(1)?.toIntOrNull() ?: 0
            out.add(WordEntry(text = word, frequency = frequency))
        }
        return out
    }
}
