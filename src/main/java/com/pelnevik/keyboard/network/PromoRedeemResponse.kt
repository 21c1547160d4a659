/*
 * Only ok is required; pro_until, detail, token and recovery_code each default to an empty string.
 */
package com.pelnevik.keyboard.network

data class PromoRedeemResponse(
    val ok: Boolean,
    val pro_until: String = "",
    val detail: String = "",
    val token: String = "",
    val recovery_code: String = "",
)
