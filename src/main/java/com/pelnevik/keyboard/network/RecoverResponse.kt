/*
 * Token, pro_until and recovery_code each default to an empty string when not passed.
 */
package com.pelnevik.keyboard.network

data class RecoverResponse(
    val token: String = "",
    val pro_until: String = "",
    val recovery_code: String = "",
)
