package com.pelnevik.keyboard.swipe

/** A dictionary word plus its frequency. */
data class WordEntry(val text: String, val frequency: Int = 0)
