/*
 * Describes one template: command, its text, and a prompt flag; SyncTemplates sends lists.
 */
package com.pelnevik.keyboard.network

data class KeyboardTemplateItem(
    val command: String,
    val text: String,
    val is_prompt: Boolean
)
