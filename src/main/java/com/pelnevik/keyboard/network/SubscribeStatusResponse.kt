/*
 * A no-argument instance reads as status pending, with token, pro_until and recovery_code empty.
 */
package com.pelnevik.keyboard.network

data class SubscribeStatusResponse(
    val status: String = "pending",
    val token: String = "",
    val pro_until: String = "",
    val recovery_code: String = "",
)
