/*
 * Wraps a required list of suggestion strings, with no default value.
 */
package com.pelnevik.keyboard.network

data class SmartReplyResponse(
    val suggestions: List<String>
)
