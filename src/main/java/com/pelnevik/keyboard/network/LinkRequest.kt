package com.pelnevik.keyboard.network

/**
 * Body of the bot link: the one-time code shown by the bot.
 */
data class LinkRequest(
    val code: String
)
