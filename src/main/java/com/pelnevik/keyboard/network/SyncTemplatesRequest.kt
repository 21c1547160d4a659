/*
 * Wraps a list of KeyboardTemplateItem values, and the type also allows an empty list.
 */
package com.pelnevik.keyboard.network

data class SyncTemplatesRequest(
    val templates: List<KeyboardTemplateItem>,
)
