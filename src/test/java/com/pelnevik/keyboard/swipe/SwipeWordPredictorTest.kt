package com.pelnevik.keyboard.swipe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SwipeWordPredictorTest {
    private val predictor = WordPredictor(
        listOf(
            WordEntry("helped", 90), WordEntry("help", 80), WordEntry("hello", 50), WordEntry("Hello", 5),
            WordEntry("the", 100), WordEntry("then", 40), WordEntry("there", 30), WordEntry("zebra", 5),
            WordEntry("kayak", 1), WordEntry("koala", 1),
        ),
        lemmaWords = setOf("help", "hello", "the", "koala"),
    )

    @Test
    fun completionsRankLemmasFirstAndFollowTheTypedCase() {
        // Lemmas before the more frequent form; "Hello" is the same word as "hello".
        assertEquals(listOf("help", "hello", "helped"), predictor.suggest("he"))
        assertEquals(listOf("Help", "Hello"), predictor.suggest("He", 2))
        assertEquals(listOf("HELP", "HELLO", "HELPED"), predictor.suggest("HE"))
        assertEquals(emptyList<String>(), predictor.suggest("q"))
        assertEquals(listOf("help", "helped"), predictor.orderSuggestions(listOf("helped", "help")))
    }

    @Test
    fun correctionTakesTheNearestFrequentWordOfTheSameFirstLetter() {
        assertEquals("the", predictor.correctionFor("teh")) // a swap is one edit
        assertEquals("The", predictor.correctionFor("Teh"))
        assertNull(predictor.correctionFor("then")) // a known word stays
        assertNull(predictor.correctionFor("th")) // too short
        // Two edits only for words of five letters and more, and only towards frequent words.
        assertEquals("there", predictor.correctionFor("thxrx"))
        assertNull(predictor.correctionFor("tzzn"))
        assertNull(predictor.correctionFor("zxbrx"))
        // A rare word is no correction, unless it is a lemma one edit away.
        assertNull(predictor.correctionFor("kayek"))
        assertEquals("koala", predictor.correctionFor("koalo"))
    }
}
