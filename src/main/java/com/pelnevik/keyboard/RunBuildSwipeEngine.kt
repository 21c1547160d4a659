/*
 * Creates a swipe engine for the given keys and loads the words into it, then switches to the main
 * thread to install a gesture controller and record the keys and language it matches.
 */
package com.pelnevik.keyboard

import com.pelnevik.keyboard.swipe.SwipeEngineType
import com.pelnevik.keyboard.swipe.SwipeGestureController
import com.pelnevik.keyboard.swipe.SwipeKey
import com.pelnevik.keyboard.swipe.SwipeTypingProvider
import com.pelnevik.keyboard.swipe.WordEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AiKeyBoardService.runBuildSwipeEngine(
    keys: List<SwipeKey>,
    words: List<WordEntry>,
    language: String,
    minSwipeDistancePx: Float
) {
    val engine = SwipeTypingProvider.create(SwipeEngineType.ANYSOFT_KEYBOARD, keys)
    engine?.setDictionary(words)
    withContext(Dispatchers.Main) {
        // Cleared whether or not an engine was created.
        swipeBuildInProgress = false
        if (engine != null) {
            swipeBuiltForKeys = keys
            swipeBuiltForLanguage = language
            // Swiping may start only while no word prefix is typed; a null engine leaves the old
            // controller.
            swipeControllerState = SwipeGestureController(
                engine = engine,
                canStart = { currentWordPrefix().isEmpty() },
                minPoints = 3,
                minTotalDistancePx = minSwipeDistancePx
            )
        }
        // If the committed layout changed during the off-thread build, rebuild against the
        // latest keys so the engine and visual keys stay in sync.
        if (swipeKeys != keys) buildSwipeEngine()
    }
}
