/*
 * Holds punctuation and long-press symbol tables and decides whether text before the cursor calls
 * for a capital. It skips the capital when the last word looks like a URL, email or domain.
 */
package com.pelnevik.keyboard.model

object KeyboardTextRules {
    val attachedPunctuation: Set<Char> = setOf('.', ',', '!', '?', ';', ':', ')', ']', '}', '»', '"', '\'')

    /** 롱프레스 변형: 키 라벨 → 후보. */
    val symbolVariants: Map<String, List<String>> = mapOf(
        "$" to listOf("₹", "¥", "₽", "€", "¢", "£"), "€" to listOf("£", "¥", "₽", "$", "¢"),
        "₽" to listOf("$", "€", "¥", "£"), "£" to listOf("€", "$", "¥", "₽"),
        "%" to listOf("‰", "℅"), "©" to listOf("®", "™"), "®" to listOf("©", "™"), "™" to listOf("©", "®"),
        "=" to listOf("≈", "≠", "≤", "≥"), "+" to listOf("±", "−", "×", "÷"),
        "-" to listOf("—", "–", "−"), "/" to listOf("\\", "|"),
        "\"" to listOf("'", "«", "»", "„", "“"), "'" to listOf("\"", "«", "»", "‘", "’"),
        "!" to listOf("¡", "?"), "?" to listOf("¿", "!"), ":" to listOf(";", "…"), ";" to listOf(":", "…"),
    )

    private val urlToken = Regex("(?i)^(?:https?://|www\\.)\\S*$")
    private val emailToken = Regex("(?i)^\\S+@\\S+$")
    /**
     * Matches domains like example.com/path and also dotted abbreviations like e.g., since letters
     * and dots may follow the first dot.
     */
    private val domainToken = Regex("(?i)^[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.[a-z0-9.-]+(?:/\\S*)?$")

    /** 커서 직전 마지막 토큰. */
    private fun currentToken(beforeCursor: String): String {
        val trailing = beforeCursor.length - beforeCursor.trimEnd().length
        val end = beforeCursor.length - trailing
        var start = end
        while (start > 0 && !beforeCursor[start - 1].isWhitespace()) start--
        return beforeCursor.substring(start, end)
    }

    fun looksLikeUrlOrEmail(token: String): Boolean =
        urlToken.matches(token) || emailToken.matches(token) || domainToken.matches(token)

    /** auto-cap에서 URL·이메일 제외. 빈 입력과 ".!?" 뒤에서 cap. */
    fun isAutoCapContext(beforeCursor: String): Boolean {
        // Empty or whitespace-only text capitalizes. "Hi." capitalizes because the domain pattern
        // needs a character after the dot; "say e.g." does not.
        val trimmed = beforeCursor.trimEnd()
        if (trimmed.isEmpty()) return true
        if (looksLikeUrlOrEmail(currentToken(trimmed))) return false
        return ".!?".contains(trimmed.last())
    }
}
