/*
 * Maps an index to a key by applying key to items[index].
 */
package com.pelnevik.keyboard.ui.components

import kotlin.jvm.internal.Lambda

internal class ReplyKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
