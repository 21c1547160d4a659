/*
 * Pairs a promo code with a device_id, and both strings are required.
 */
package com.pelnevik.keyboard.network

data class PromoRedeemRequest(
    val code: String,
    val device_id: String
)
