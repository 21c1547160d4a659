/*
 * Every field has a default (an empty string, 0.0 or 0), so it can be built with no arguments.
 */
package com.pelnevik.keyboard.network

data class SubscribeResponse(
    val payment_url: String = "",
    val claim_token: String = "",
    val amount: Double = 0.0,
    val days: Int = 0,
    val plan: String = "",
)
