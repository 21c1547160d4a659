/*
 * Wraps a single required plan string, which has no default.
 */
package com.pelnevik.keyboard.network

data class SubscribeRequest(
    val plan: String,
)
