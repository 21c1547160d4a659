package com.pelnevik.keyboard.ui.components

class ToneContentType(private val contentType: (Any?) -> Any, private val items: List<Any?>) :
        (Int) -> Any {
    /**
     * Returns the caller's content type for the item at index p1.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
