package com.pelnevik.keyboard.swipe

import kotlin.jvm.Volatile

/**
 * Process-wide cache of the word list and language models behind suggestions and swipe typing.
 */
object SwipeWordCache {
    /**
     * Each field is volatile on its own; a reader may see one replaced and another still old.
     */
    @Volatile var words: List<WordEntry>? = null
    @Volatile var predictor: WordPredictor? = null
    @Volatile var charModel: CharNgramModel? = null
    @Volatile var bigramModel: BigramModel? = null

    /** Shared lemma index. */
    @Volatile var lemmas: Set<String>? = null
}
