/*
 * Returns null as the content type for every row of the edit list.
 */
package com.pelnevik.keyboard.ui.settings

import com.pelnevik.keyboard.data.MessageTemplate

/** Content type for every row is null; the item is still looked up by index. */
class TemplateEditContentType(private val items: List<MessageTemplate>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The unused lookup still makes a bad index throw rather than return null.
        @Suppress("UNUSED_EXPRESSION") items[index]; return null
    }
}
