package com.pelnevik.keyboard.ui.components

class EmojiRowContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Returns the caller's content type for the item at index.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
