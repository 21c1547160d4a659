/*
 * Every field has a default: source falls back to builtin, and command and text to empty.
 */
package com.pelnevik.keyboard.network

data class TemplateResponse(
    val command: String = "",
    val text: String = "",
    val source: String = "builtin",
)
