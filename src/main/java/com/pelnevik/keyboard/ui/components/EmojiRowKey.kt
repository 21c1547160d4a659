/*
 * Maps a list index to the caller's key for the item there.
 */
package com.pelnevik.keyboard.ui.components

class EmojiRowKey(private val key: ((Any?) -> Any), private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
