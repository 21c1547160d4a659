/*
 * Scores swipe gestures against a dictionary by reducing both the gesture and each word's
 * key-to-key path to corner points and comparing them. setDictionary runs first: it builds each
 * word's corner path and indexes words by their first keyed letter, and only a non-empty result
 * makes the engine ready. Touch samples then build up in fixed buffers through addPoint until
 * clearGesture resets them, and candidates reads those buffers without clearing them. Ranking adds
 * a path distance, a frequency bonus and penalties for how far the gesture's ends lie from the
 * word's first and last keys, and lower scores rank first.
 */
package com.pelnevik.keyboard.swipe

import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Pure-Kotlin implementation of AnySoftKeyboard's geometric swipe decoder.
 *
 * Keeps AnySoftKeyboard's corner extraction, expected-corner path generation, and distance scoring.
 */
class AnySoftKeyboardSwipeEngine(
    private val keys: List<SwipeKey>,
    private val frequencyFactor: Double = 1e-7,
    private val maxSuggestions: Int = 3,
    private val minPointDistance: Float = 8f,
    private val startKeyProximityThreshold: Float = 120f,
) : SwipeTypingEngine {

    /**
     * A dictionary word with its corner path stored as flat x,y pairs of key-center coordinates.
     */
    private data class PreparedWord(
        val text: String,
        val frequency: Int,
        val path: ShortArray
    )

    /**
     * Lookup is by lowercase key code, so upper- and lowercase letters in words resolve to the
     * same key; if two keys share a lowercase code, the later one wins.
     */
    private val keysByChar = keys.associateBy { it.code.lowercaseChar() }
    private var entries: List<PreparedWord> = emptyList()
    /**
     * Maps a lowercase first letter to indexes into entries, so candidates only scores words whose
     * first key is near the gesture start.
     */
    private val wordsByStartKey = HashMap<Char, MutableList<Int>>()

    /**
     * Fixed buffers of sampled touch points, valid only up to gestureSize; they are reused across
     * gestures rather than reallocated.
     */
    private val gestureXs = IntArray(MAX_GESTURE_LENGTH)
    private val gestureYs = IntArray(MAX_GESTURE_LENGTH)
    private var gestureSize = 0
    private var ready = false

    /**
     * Compared against integer squared distances in addPoint; with the default 8f this is 64, so a
     * new sample must lie more than 8 pixels from the previous one.
     */
    private val minPointDistanceSq = (minPointDistance * minPointDistance).toInt()
    /**
     * Squared start radius; with the default 120f this is 14400, and it is also scaled for the
     * end-key cutoff.
     */
    private val startKeyProximitySq = startKeyProximityThreshold * startKeyProximityThreshold

    override val isReady: Boolean
        get() = ready

    /**
     * Only the count is reset; the old coordinates stay in the buffers but are overwritten by the
     * next addPoint calls.
     */
    override fun clearGesture() {
        gestureSize = 0
    }

    /**
     * Replaces the whole dictionary and index, so words from an earlier call do not carry over.
     */
    override fun setDictionary(words: List<WordEntry>) {
        val prepared = ArrayList<PreparedWord>()
        wordsByStartKey.clear()
        for (entry in words) {
            val path = generatePath(entry.text)
            // A path under 4 values means fewer than two distinct keyed corners, for example a
            // one-letter word or a word like "ll" whose repeated letter collapses to one key.
            if (path.size < 4) {
                continue
            }
            // Characters without a key are skipped when choosing the index letter, matching how
            // generatePath skips them.
            val firstChar = entry.text.firstOrNull { keysByChar.containsKey(it.lowercaseChar()) } ?: continue
            val lowerFirstChar = firstChar.lowercaseChar()
            val index = prepared.size
            prepared += PreparedWord(
                text = entry.text,
                frequency = entry.frequency,
                path = path
            )
            wordsByStartKey.getOrPut(lowerFirstChar) { ArrayList() }.add(index)
        }
        entries = prepared
        // An empty or fully filtered dictionary leaves the engine not ready, so addPoint and
        // candidates return nothing.
        ready = prepared.isNotEmpty()
    }

    override fun addPoint(x: Float, y: Float): Boolean {
        if (!ready) {
            return false
        }
        // Coordinates are truncated to whole pixels before the distance check and storage.
        val sampleX = x.toInt()
        val sampleY = y.toInt()
        if (gestureSize > 0) {
            val distX = gestureXs[gestureSize - 1] - sampleX
            val distY = gestureYs[gestureSize - 1] - sampleY
            // A sample too close to the last stored one is dropped, so slow movement does not
            // flood the buffer; the first sample of a gesture is always kept.
            if (distX * distX + distY * distY <= minPointDistanceSq) {
                return false
            }
        }
        // Once 1024 points are stored, further samples are ignored until clearGesture runs.
        if (gestureSize >= MAX_GESTURE_LENGTH) {
            return false
        }
        gestureXs[gestureSize] = sampleX
        gestureYs[gestureSize] = sampleY
        gestureSize++
        return true
    }

    /**
     * Scores are raw path distance minus frequency * frequencyFactor plus start and end penalties;
     * the lowest scores are returned, up to max (at least 1).
     */
    override fun candidates(max: Int): List<String> {
        if (!ready || gestureSize < 2) {
            return emptyList()
        }

        // The first and last corners are always the first and last samples, so startX/startY and
        // endX/endY below are where the finger went down and lifted.
        val gesturePath = buildCorners(gestureXs, gestureYs, gestureSize)
        if (gesturePath.size < 4) {
            return emptyList()
        }

        val startX = gesturePath[0].toFloat()
        val startY = gesturePath[1].toFloat()
        val endX = gesturePath[gesturePath.size - 2].toFloat()
        val endY = gesturePath[gesturePath.size - 1].toFloat()

        // The key nearest the touch-down point gets no start penalty, even when other keys are
        // also inside the start radius.
        val nearestStartKey = keys.minByOrNull { it.squaredDistanceFrom(startX, startY) }
        val requested = max.coerceAtLeast(1)
        val filteredWords = ArrayList<Pair<String, Double>>()

        for (startKey in keys) {
            val startKeyDistSq = startKey.squaredDistanceFrom(startX, startY)
            if (startKeyDistSq > startKeyProximitySq) {
                continue
            }
            val wordIndices = wordsByStartKey[startKey.code.lowercaseChar()] ?: continue
            // For example, a key whose center is 100 px from the start (distSq 10000) adds 10000 *
            // 0.000667 = 6.67 to each of its words' scores.
            val startKeyPenalty = if (startKey == nearestStartKey) {
                0.0
            } else {
                startKeyDistSq * PROXIMITY_PENALTY_FACTOR
            }

            for (wordIndex in wordIndices) {
                val wordEntry = entries[wordIndex]
                // The end key comes from the word's literal last character; if that character has
                // no key, the word gets no end penalty and no end cutoff.
                val endChar = wordEntry.text.lastOrNull()?.lowercaseChar() ?: continue
                val endKey = keysByChar[endChar]
                val endKeyPenalty = if (endKey == null) {
                    0.0
                } else {
                    val distSq = endKey.squaredDistanceFrom(endX, endY)
                    // With the default 120 px radius, this rejects words whose last key lies more
                    // than 5 * 120 = 600 px from the lift-off point.
                    if (distSq > startKeyProximitySq * END_DIST_THRESHOLD_MULTIPLIER) {
                        continue
                    }
                    distSq * END_PROXIMITY_PENALTY_FACTOR
                }

                // Once requested scores are held, a word is cut off as soon as its running
                // distance could no longer beat the worst of the requested best scores.
                val maxAllowed = if (filteredWords.size >= requested) {
                    // Example: with requested 3, a third-best score of 500, frequency 1,000,000
                    // (bonus 0.1) and a start penalty of 6.67, the raw distance must stay below
                    // 500 + 0.1 - 6.67 = 493.43.
                    filteredWords.map { it.second }.sorted()[requested - 1] +
                        frequencyFactor * wordEntry.frequency - startKeyPenalty - endKeyPenalty
                } else {
                    MINIMUM_DISTANCE_FILTER
                }
                val distance = calculateDistanceBetweenUserPathAndWord(gesturePath, wordEntry.path, maxAllowed)
                // This also drops words whose distance came back as Double.MAX_VALUE from an early
                // cutoff or an empty path.
                if (distance > MINIMUM_DISTANCE_FILTER) {
                    continue
                }

                // A higher frequency lowers the score; with the default factor 1e-7, frequency
                // 1,000,000 subtracts only 0.1.
                filteredWords += wordEntry.text to (distance - frequencyFactor * wordEntry.frequency + startKeyPenalty + endKeyPenalty)
            }
        }

        return filteredWords
            .sortedBy { it.second }
            .take(requested)
            .map { it.first }
    }

    /**
     * Builds a word's ideal swipe as key centers in letter order, then keeps only its corners the
     * same way the gesture is reduced.
     */
    private fun generatePath(word: String): ShortArray {
        val points = ArrayList<Float>()
        var lastChar = '\u0000'
        for (char in word) {
            val lowerChar = char.lowercaseChar()
            // Consecutive repeated letters collapse to one point, as in "ll"; since lastChar
            // changes only on keyed letters, an unkeyed character between the repeats does not
            // break the collapse.
            if (lowerChar == lastChar) {
                continue
            }
            val key = keysByChar[lowerChar] ?: continue
            points += key.centerX
            points += key.centerY
            lastChar = lowerChar
        }
        // Fewer than two distinct key points give an empty path, which setDictionary rejects.
        if (points.size < 4) {
            return shortArrayOf()
        }
        return buildCornersFromPoints(points)
    }

    private fun buildCorners(xs: IntArray, ys: IntArray, size: Int): ShortArray {
        if (size == 0) {
            return shortArrayOf()
        }
        val points = ArrayList<Float>(size * 2)
        for (i in 0 until size) {
            points += xs[i].toFloat()
            points += ys[i].toFloat()
        }
        return buildCornersFromPoints(points)
    }

    /**
     * Keeps the first point, the last point and each interior point where the path bends enough; a
     * single point gives one corner.
     */
    private fun buildCornersFromPoints(points: List<Float>): ShortArray {
        val numberOfPoints = points.size / 2
        if (numberOfPoints == 0) {
            return shortArrayOf()
        }

        val cornerIndexes = ArrayList<Int>()
        cornerIndexes += 0

        // Each interior point is tested against its direct neighbours, so nearly straight runs
        // reduce to their two end points.
        for (middle in 1 until (numberOfPoints - 1)) {
            if (hasEnoughCurvature(points, middle)) {
                cornerIndexes += middle
            }
        }

        if (numberOfPoints > 1) {
            cornerIndexes += numberOfPoints - 1
        }

        val output = ShortArray(cornerIndexes.size * 2)
        var outputIndex = 0
        for (cornerIndex in cornerIndexes) {
            val pointIndex = cornerIndex * 2
            // Coordinates are stored as Short after truncation to Int.
            output[outputIndex++] = points[pointIndex].toInt().toShort()
            output[outputIndex++] = points[pointIndex + 1].toInt().toShort()
        }
        return output
    }

    private fun hasEnoughCurvature(points: List<Float>, middle: Int): Boolean {
        val start = middle - CURVATURE_NEIGHBORHOOD
        val end = middle + CURVATURE_NEIGHBORHOOD
        // With a neighbourhood of 1 and middle in 1 until n - 1, this check does not trigger from
        // buildCornersFromPoints.
        if (start < 0 || end >= points.size / 2) {
            return false
        }
        val startOffset = start * 2
        val sx = points[startOffset]
        val sy = points[startOffset + 1]
        val middleOffset = middle * 2
        val mx = points[middleOffset]
        val my = points[middleOffset + 1]
        val endOffset = end * 2
        val ex = points[endOffset]
        val ey = points[endOffset + 1]

        val curvature = arcInRadians(sx, sy, mx, my, ex, ey)
        // A straight line has an angle of 180 degrees and is dropped; for example
        // (0,0),(50,0),(50,50) bends 90 degrees at the middle, so that point is kept.
        return curvature <= CURVATURE_THRESHOLD
    }

    companion object {
        private const val MAX_GESTURE_LENGTH = 1024
        /**
         * Acts both as the cutoff before enough results are held and as the rejection limit for a
         * word's distance.
         */
        private const val MINIMUM_DISTANCE_FILTER = 1_000_000.0
        private const val PROXIMITY_PENALTY_FACTOR = 0.000667
        private const val END_PROXIMITY_PENALTY_FACTOR = 0.000333
        /**
         * Multiplies the squared start radius, so the end cutoff distance is 5 times the start
         * radius.
         */
        private const val END_DIST_THRESHOLD_MULTIPLIER = 25f

        private const val CURVATURE_NEIGHBORHOOD = 1

        private val CURVATURE_THRESHOLD = Math.toRadians(170.0)

        /**
         * Returns the angle at the middle point between the rays to the start and end points, from
         * 0 to pi.
         */
        private fun arcInRadians(
            startX: Float,
            startY: Float,
            middleX: Float,
            middleY: Float,
            endX: Float,
            endY: Float,
        ): Double {
            val oax = startX - middleX
            val oay = startY - middleY
            val obx = endX - middleX
            val oby = endY - middleY

            val oa = sqrt((oax * oax + oay * oay).toDouble())
            val ob = sqrt((obx * obx + oby * oby).toDouble())
            // A repeated point counts as a sharp corner (angle 0), so it is kept.
            if (oa == 0.0 || ob == 0.0) {
                return 0.0
            }
            val cosine = (oax * obx + oay * oby).toDouble() / (oa * ob)
            // Clamping guards acos against floating-point rounding just outside -1..1.
            return acos(cosine.coerceIn(-1.0, 1.0))
        }

        /**
         * Both paths are flat x,y pairs of even length; the result is the summed weighted
         * distance, or Double.MAX_VALUE once it exceeds maxDistance.
         */
        fun calculateDistanceBetweenUserPathAndWord(
            actualUserPath: ShortArray,
            generatedWordPath: ShortArray,
            maxDistance: Double,
        ): Double {
            if (actualUserPath.size < 2 || generatedWordPath.isEmpty()) {
                return Double.MAX_VALUE
            }

            var totalDistance = 0.0
            var i = 0
            var j = 0
            var dirUx = 0.0
            var dirUy = 0.0
            var hasUserDirection = false

            // Each user corner is matched to the current word corner, and the word index moves
            // forward by at most one corner per user corner.
            while (i < actualUserPath.size) {
                val ux = actualUserPath[i].toDouble()
                val uy = actualUserPath[i + 1].toDouble()
                var x = generatedWordPath[j].toDouble()
                var y = generatedWordPath[j + 1].toDouble()
                var dist = dist(ux, uy, x, y)
                // Advance along the word path only when its next corner is closer to the user point
                if (j < generatedWordPath.size - 2) {
                    val nx = generatedWordPath[j + 2].toDouble()
                    val ny = generatedWordPath[j + 3].toDouble()
                    val nextDist = dist(ux, uy, nx, ny)
                    if (nextDist < dist) {
                        x = nx
                        y = ny
                        j += 2
                        dist = nextDist
                    }
                }

                var deltaMultiplier = 1.0
                // No direction weight is applied until both paths have a previous corner to form a
                // segment.
                if (i >= 2 && j >= 2) {
                    val uPrevX = actualUserPath[i - 2].toDouble()
                    val uPrevY = actualUserPath[i - 1].toDouble()
                    dirUx = ux - uPrevX
                    dirUy = uy - uPrevY
                    val wPrevX = generatedWordPath[j - 2].toDouble()
                    val wPrevY = generatedWordPath[j - 1].toDouble()
                    val dirWx = x - wPrevX
                    val dirWy = y - wPrevY
                    // The weight is 2 minus the cosine: 1 when the user and word segments point
                    // the same way, 2 when they are perpendicular, 3 when they are opposite.
                    deltaMultiplier = (1 - cosineOfAngle(dirUx, dirUy, dirWx, dirWy)) + 1
                    hasUserDirection = true
                }

                totalDistance += dist * deltaMultiplier
                if (totalDistance > maxDistance) {
                    return Double.MAX_VALUE
                }
                i += 2
            }

            // Word corners not reached by the walk are charged their distance from the user's last
            // corner, so words with extra letters past the gesture end cost more.
            val lastUx = actualUserPath[actualUserPath.size - 2].toDouble()
            val lastUy = actualUserPath[actualUserPath.size - 1].toDouble()
            while (j < generatedWordPath.size) {
                val x = generatedWordPath[j].toDouble()
                val y = generatedWordPath[j + 1].toDouble()
                // These unmatched corners are weighted against the last user segment direction
                // from the main loop.
                val deltaMultiplier = if (hasUserDirection && j >= 2) {
                    val wPrevX = generatedWordPath[j - 2].toDouble()
                    val wPrevY = generatedWordPath[j - 1].toDouble()
                    val dirWx = x - wPrevX
                    val dirWy = y - wPrevY
                    (1 - cosineOfAngle(dirUx, dirUy, dirWx, dirWy)) + 1
                } else {
                    1.0
                }
                // Example: user (0,0),(100,0) against word (0,0),(100,0) gives 0 in the main loop,
                // and this tail adds 0 for the already reached last corner, for a total of 0.
                totalDistance += dist(lastUx, lastUy, x, y) * deltaMultiplier
                if (totalDistance > maxDistance) {
                    return Double.MAX_VALUE
                }
                j += 2
            }

            return totalDistance
        }

        private fun cosineOfAngle(v1x: Double, v1y: Double, v2x: Double, v2y: Double): Double {
            val l1 = v1x * v1x + v1y * v1y
            val l2 = v2x * v2x + v2y * v2y
            // A zero-length segment returns cosine 1, which gives weight 1, so repeated points add
            // no direction penalty.
            if (l1 == 0.0 || l2 == 0.0) {
                return 1.0
            }
            return ((v1x * v2x + v1y * v2y) / sqrt(l1 * l2)).coerceIn(-1.0, 1.0)
        }

        private fun dist(x1: Double, y1: Double, x2: Double, y2: Double): Double {
            val dx = x2 - x1
            val dy = y2 - y1
            return sqrt(dx * dx + dy * dy)
        }
    }
}
