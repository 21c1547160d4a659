/*
 * Maps an index to a content type by passing items[index] through contentType.
 */
package com.pelnevik.keyboard.ui.components

import kotlin.jvm.internal.Lambda

internal class LanguageContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
