/*
 * Only ok is required; tier defaults to "start", pro_until is nullable and both flags default to
 * false.
 */
package com.pelnevik.keyboard.network

data class StatusResponse(
    val ok: Boolean,
    val tier: String = "start",
    val ai_configured: Boolean = false,
    val pro_until: String? = null,
    val owner: Boolean = false
)
