package com.pelnevik.keyboard.ui.components

// Content type shared by every emoji row: none.
object EmojiRowNoContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all rows share a single content type.
     */
    override fun invoke(item: Any?): Any? = null
}
