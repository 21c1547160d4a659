/*
 * Reads installed pack files into word lists and builds predictors from them, caching both per
 * language tag in concurrent maps. predictor() calls words(), which calls load() only on a cache
 * miss; forget() or clear() must be called after a pack changes on disk so the next call rereads
 * it.
 */
package com.pelnevik.keyboard.data

import com.pelnevik.keyboard.swipe.WordEntry
import com.pelnevik.keyboard.swipe.WordPredictor
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads and caches swipe predictors built from installed [LanguagePackStore] files.
 */
object LanguagePacks {

    private val wordsCache = ConcurrentHashMap<String, List<WordEntry>>()
    private val predictorCache = ConcurrentHashMap<String, WordPredictor>()

    /** Predictor for [language], or null when the pack has too few words. */
    fun predictor(root: File, language: String): WordPredictor? {
        predictorCache[language]?.let { return it }
        val words = words(root, language)
        // A too-small pack yields null and no cached predictor, so the size check is repeated on
        // each call.
        if (words.size < LanguagePackStore.MIN_VALID_WORDS) return null
        return WordPredictor(words).also { predictorCache[language] = it }
    }

    fun words(root: File, language: String): List<WordEntry> {
        wordsCache[language]?.let { return it }
        val loaded = load(root, language)
        // Empty results are never cached, so a pack installed later is found without calling
        // forget().
        if (loaded.isNotEmpty()) wordsCache[language] = loaded
        return loaded
    }

    private fun load(root: File, language: String): List<WordEntry> {
        if (LanguagePackStore.isInstalled(root, language)) {
            // Any read or parse exception is treated the same as a missing pack.
            return try {
                LanguagePackStore.parse(LanguagePackStore.file(root, language).readText())
            } catch (_: Exception) {
                emptyList()
            }
        }
        return emptyList()
    }

    /** Drops the cached words and predictor for [language]. */
    fun forget(language: String) {
        wordsCache.remove(language)
        predictorCache.remove(language)
    }

    fun clear() {
        wordsCache.clear()
        predictorCache.clear()
    }
}
