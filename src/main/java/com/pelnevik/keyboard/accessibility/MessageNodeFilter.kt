/*
 * Treats a node as a chat message only if its trimmed text has at least two characters and it is a
 * TextView or comes from a content description. It must also sit inside a scrollable list, and
 * must not be a button, an input, checkable, clickable with a clickable parent, or a time, day or
 * unread label.
 */
package com.pelnevik.keyboard.accessibility

object MessageNodeFilter {

    fun isMessage(node: MessageNode): Boolean {
        val text = node.text?.trim()
        if (text.isNullOrBlank() || text.length < 2) return false

        if (node.className.contains("Button", ignoreCase = true)) return false
        if (node.className.contains("EditText", ignoreCase = true)) return false
        if (node.isCheckable || node.isEditable) return false

        val isTextView = node.className.contains("TextView", ignoreCase = true)
        if (!isTextView && !node.fromContentDescription) return false

        if (node.isClickable && node.parentClickable) return false
        if (!node.insideScrollableList) return false
        if (isServiceLabel(text)) return false

        return true
    }

    fun isServiceLabel(text: String): Boolean {
        // Matches clock times such as 9:05 or 12.30.45.
        if (text.matches(Regex("^\\d{1,2}[:.]\\d{2}([:.]\\d{2})?$"))) return true
        when (text.lowercase()) {
            "yesterday", "today", "вчера", "сегодня" -> return true
        }
        val lower = text.lowercase()
        if (lower.contains("непрочитанн") || lower.contains("unread")) return true
        if (lower.contains("новые сообщения") || lower.contains("new messages")) return true
        return false
    }
}
