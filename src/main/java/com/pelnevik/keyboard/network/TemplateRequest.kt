/*
 * Only command is required: prompt and argument default to empty, and is_prompt to false.
 */
package com.pelnevik.keyboard.network

data class TemplateRequest(
    val command: String,
    val prompt: String = "",
    val is_prompt: Boolean = false,
    val argument: String = "",
)
