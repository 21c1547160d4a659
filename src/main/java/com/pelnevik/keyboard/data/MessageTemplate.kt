package com.pelnevik.keyboard.data

/**
 * A message shortcut: a `command` mapped to a `text`, which is treated as a prompt
 * when [isPrompt] is true. Built-in entries are flagged [isBuiltin].
 */
data class MessageTemplate(
    val command: String,
    val text: String = "",
    val isPrompt: Boolean = false,
    val isBuiltin: Boolean = false,
)
