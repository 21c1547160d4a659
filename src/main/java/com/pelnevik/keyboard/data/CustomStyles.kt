package com.pelnevik.keyboard.data

/**
 * Limits and pure list edits for the user's own styles (see [Templates.upsert] / [Templates.remove]).
 */
object CustomStyles {

    const val MAX_COUNT = 10
    const val MAX_TITLE_LENGTH = 40
    const val MAX_PROMPT_LENGTH = 500

    /**
     * Replaces the style at [index], or appends one when the index is outside the list.
     * A blank title removes the style at a valid index; the list never grows past [MAX_COUNT].
     */
    fun upsert(styles: List<CustomStyle>, index: Int, title: String, prompt: String): List<CustomStyle> {
        val result = styles.toMutableList()
        val normalizedTitle = title.trim().take(MAX_TITLE_LENGTH)
        if (normalizedTitle.isEmpty()) {
            if (index in result.indices) result.removeAt(index)
            return result
        }
        val style = CustomStyle(normalizedTitle, prompt.trim().take(MAX_PROMPT_LENGTH))
        if (index in result.indices) result[index] = style else result.add(style)
        // With MAX_COUNT styles stored, an appended one is cut here.
        return result.take(MAX_COUNT)
    }

    /** Removes one style, keeping the order of the rest; an index outside the list changes nothing. */
    fun remove(styles: List<CustomStyle>, index: Int): List<CustomStyle> =
        if (index in styles.indices) styles.filterIndexed { i, _ -> i != index } else styles
}
