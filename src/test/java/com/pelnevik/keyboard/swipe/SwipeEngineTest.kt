/*
 * Drives AnySoftKeyboardSwipeEngine through SwipeGestureController on a grid of six keys in two
 * rows. The swipe helper sends one onDown, then onMove for each later point, and returns the words
 * from onUp. The tests check ranking by path and frequency, keys declared in upper case, refusal
 * without a usable dictionary, and the controller's gates on starting, point count and total
 * distance.
 */
package com.pelnevik.keyboard.swipe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SwipeEngineTest {
    // a b c
    // d e f   (keys 100 px apart)
    private val keys = "abcdef".mapIndexed { i, c -> SwipeKey(c, (i % 3) * 100f, (i / 3) * 100f) }

    private fun engine(vararg words: WordEntry) = AnySoftKeyboardSwipeEngine(keys).apply { setDictionary(words.toList()) }

    private fun SwipeGestureController.swipe(vararg points: Pair<Float, Float>): List<String> {
        onDown(points[0].first, points[0].second)
        points.drop(1).forEach { onMove(it.first, it.second) }
        return onUp()
    }

    /**
     * Starts on a, reaches b at (100, 0), turns down and ends on e at (100, 100).
     */
    private val aToBToE = arrayOf(0f to 0f, 50f to 0f, 100f to 0f, 100f to 50f, 100f to 100f)

    @Test
    fun theGesturePathChoosesTheWordAndFrequencyBreaksTies() {
        val engine = engine(WordEntry("abe", 10), WordEntry("abbe", 1_000_000), WordEntry("abd", 10), WordEntry("ae", 10))
        val controller = SwipeGestureController(engine)
        // "abbe" and "abe" share a path; "ae" comes after "abd" and beats it.
        assertEquals(listOf("abbe", "abe", "ae"), controller.swipe(*aToBToE))
        // A straight diagonal from a to e never touches b, so "ae" ranks first.
        assertEquals("ae", controller.swipe(0f to 0f, 50f to 50f, 100f to 100f).first())
        // Keys declared in upper case find the same words.
        val upperKeys = keys.map { it.copy(code = it.code.uppercaseChar()) }
        val upper = AnySoftKeyboardSwipeEngine(upperKeys).apply { setDictionary(listOf(WordEntry("abe", 10))) }
        assertEquals(listOf("abe"), SwipeGestureController(upper).swipe(*aToBToE))
    }

    @Test
    fun noWordWithoutAUsableDictionary() {
        // Every word is either very short or uses letters that are not on the grid, so the engine
        // is not ready and takes no points.
        val engine = engine(WordEntry("a"), WordEntry("aa"), WordEntry("xyz"))
        assertFalse(engine.isReady)
        assertFalse(engine.addPoint(0f, 0f))
        assertEquals(emptyList<String>(), SwipeGestureController(engine).swipe(*aToBToE))
    }

    @Test
    fun onlyAWholeSwipeOutsideAWordCommits() {
        val engine = engine(WordEntry("abe", 10), WordEntry("ae", 10))
        assertEquals(emptyList<String>(), SwipeGestureController(engine, canStart = { false }).swipe(*aToBToE))
        val controller = SwipeGestureController(engine, minPoints = 3, minTotalDistancePx = 150f)
        assertEquals(emptyList<String>(), controller.swipe(0f to 0f, 100f to 100f)) // two points
        // Five points, but only 60 px travelled (5 + 15 + 20 + 20), which is under the 150 px
        // minimum.
        assertEquals(emptyList<String>(), controller.swipe(0f to 0f, 5f to 0f, 20f to 0f, 40f to 0f, 60f to 0f)) // short
        // aToBToE travels 200 px over five points (four steps of 50), so it passes both gates.
        assertEquals("abe", controller.swipe(*aToBToE).first())
    }
}
