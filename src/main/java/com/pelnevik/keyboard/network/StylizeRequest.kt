/*
 * Pairs a required text string with a required style name.
 */
package com.pelnevik.keyboard.network

data class StylizeRequest(
    val text: String,
    val style: String,
)
