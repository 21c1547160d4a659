/*
 * Holds an api_key, which is empty by default, and an owner flag that defaults to false.
 */
package com.pelnevik.keyboard.network

data class RegisterResponse(
    val api_key: String = "",
    val owner: Boolean = false,
)
