package com.pelnevik.keyboard.ui.components

// Content type shared by every tone item: none.
object ToneNoContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all tones share a single content type.
     */
    override fun invoke(item: Any?): Any? = null
}
