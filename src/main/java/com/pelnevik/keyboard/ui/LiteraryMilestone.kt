package com.pelnevik.keyboard.ui

/**
 * A book of about [at] characters: the typed-character counter's goal once the total reaches it.
 */
data class LiteraryMilestone(val at: Long, val title: String)
