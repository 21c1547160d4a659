/*
 * Maps keyboard rows to approximate pixel centres of letter keys. Each row is an equal-height
 * strip across the full width, and each key is placed by its share of the row's total weight. Only
 * single-letter keys are returned, lowercased; other keys still take up width.
 */
package com.pelnevik.keyboard.swipe

import com.pelnevik.keyboard.model.KeyModel

object SwipeGeometry {
    /**
     * Approximate centers for only the letter keys of the given rows.
     * Key weights are respected so mixed-width rows behave naturally.
     */
    fun buildKeys(rows: List<List<KeyModel>>, widthPx: Float, heightPx: Float): List<SwipeKey> {
        val out = ArrayList<SwipeKey>()
        if (rows.isEmpty() || widthPx <= 0f || heightPx <= 0f) return out
        val rowHeight = heightPx / rows.size
        rows.forEachIndexed { rowIndex, row ->
            val totalWeight = row.sumOf { it.weight.toDouble() }.toFloat()
            // A row whose weights sum to zero or less is skipped, but it still takes its slot of
            // height.
            if (totalWeight <= 0f) return@forEachIndexed
            var cursorWeight = 0f
            row.forEach { key ->
                val centerWeight = cursorWeight + key.weight / 2f
                // Example: weights 1, 2, 1 across 400 px put centres at 0.5/4, 2/4 and 3.5/4 of
                // the width, giving x = 50, 200 and 350.
                val x = (centerWeight / totalWeight) * widthPx
                val y = rowIndex * rowHeight + rowHeight / 2f
                cursorWeight += key.weight
                val primary = key.primaryText
                if (primary.length == 1 && primary[0].isLetter()) {
                    out.add(SwipeKey(primary[0].lowercaseChar(), x, y))
                }
            }
        }
        return out
    }
}
