/*
 * Wraps a key function over index and template so that it takes just the row index.
 */
package com.pelnevik.keyboard.ui.settings

import com.pelnevik.keyboard.data.MessageTemplate

/** Maps a list index to the key produced by [key] for the item at that index. */
class TemplateKeyLambda2(
    private val key: (Int, MessageTemplate) -> Any,
    private val items: List<MessageTemplate>,
) : (Int) -> Any {
    /**
     * An index outside items throws in the list lookup, before key is ever called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
