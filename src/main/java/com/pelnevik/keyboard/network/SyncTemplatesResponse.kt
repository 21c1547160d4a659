/*
 * When built without arguments it reports zero saved and owner_linked as false.
 */
package com.pelnevik.keyboard.network

data class SyncTemplatesResponse(
    val saved: Int = 0,
    val owner_linked: Boolean = false,
)
