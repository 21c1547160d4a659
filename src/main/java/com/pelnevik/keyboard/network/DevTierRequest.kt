/*
 * Wraps a single tier string in a request data object.
 */
package com.pelnevik.keyboard.network

data class DevTierRequest(val tier: String)
