/*
 * Carries an ok flag and a tier string, which defaults to "start" when the constructor omits it.
 */
package com.pelnevik.keyboard.network

data class AiCheckResponse(
    val ok: Boolean,
    val tier: String = "start"
)
