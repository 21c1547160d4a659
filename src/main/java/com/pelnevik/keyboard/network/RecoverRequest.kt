package com.pelnevik.keyboard.network

/**
 * Body of the subscription recovery: the recovery code the user kept.
 */
data class RecoverRequest(
    val code: String
)
