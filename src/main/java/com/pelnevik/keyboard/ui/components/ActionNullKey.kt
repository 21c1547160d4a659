/*
 * Key function that ignores its item and yields null for every input.
 */
package com.pelnevik.keyboard.ui.components

import kotlin.jvm.internal.Lambda

internal object ActionNullKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
