/*
 * Holds a linked flag, false by default, and a username that may be null.
 */
package com.pelnevik.keyboard.network

data class LinkResponse(val linked: Boolean = false, val username: String? = null)
