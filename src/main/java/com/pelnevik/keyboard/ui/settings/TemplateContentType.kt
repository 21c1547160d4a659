/*
 * Gives every row of the templates list the same content type, null.
 */
package com.pelnevik.keyboard.ui.settings

import com.pelnevik.keyboard.data.MessageTemplate

/** Content type for every row is null; the item is still looked up by index. */
class TemplateContentType(private val items: List<MessageTemplate>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading items[index] makes an out-of-range index throw instead of quietly returning null.
        @Suppress("UNUSED_EXPRESSION") items[index]; return null
    }
}
