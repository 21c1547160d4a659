/*
 * Holds a tier string, defaulting to empty when the constructor omits it.
 */
package com.pelnevik.keyboard.network

data class DevTierResponse(val tier: String = "")
