/*
 * Turns a key function that takes an index and a template into a function that takes only the
 * index.
 */
package com.pelnevik.keyboard.ui.settings

import com.pelnevik.keyboard.data.MessageTemplate

/** Maps a list index to the key produced by [key] for the item at that index. */
class TemplateKeyLambda(
    private val key: (Int, MessageTemplate) -> Any,
    private val items: List<MessageTemplate>,
) : (Int) -> Any {
    /**
     * The template comes from items at the same index, so an out-of-range index throws before key
     * runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
