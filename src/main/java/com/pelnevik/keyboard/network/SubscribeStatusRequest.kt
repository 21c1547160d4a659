/*
 * Wraps one required claim token, the same field that SubscribeResponse carries.
 */
package com.pelnevik.keyboard.network

data class SubscribeStatusRequest(
    val claim_token: String,
)
