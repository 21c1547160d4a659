/*
 * Installs a loaded word list and predictor on the service, then rebuilds swipe typing and
 * refreshes suggestions.
 */
package com.pelnevik.keyboard

import com.pelnevik.keyboard.swipe.WordEntry
import com.pelnevik.keyboard.swipe.WordPredictor

internal fun AiKeyBoardService.applyLoadedDictionary(
    words: List<WordEntry>,
    predictor: WordPredictor
) {
    bundledWords = words
    bundledWordsLoaded = true
    wordPredictor = predictor
    buildSwipeEngine()
    updateSuggestions()
}
