/*
 * Supplies per-language punctuation variants and uppercase conversion: variantsFor sends an
 * apostrophe or straight quote to the per-language lists below, and uppercaseFor uses a
 * tr-specific mapping, otherwise falling back to uppercase.
 */
package com.pelnevik.keyboard.model

/** Типографика по языку: кавычки, апострофы, знаки, uppercase/locale. */
object LanguageTypography {

    /**
     * A null or unlisted language id gets the generic list, which starts with the straight quote.
     */
    fun quotes(languageId: String?): List<String> = when (languageId) {
        "de" -> listOf("„", "“", "‚", "‘")
        "fr" -> listOf("«", "»", "‹", "›")
        "es" -> listOf("«", "»", "“", "”")
        "ru" -> listOf("«", "»", "„", "“")
        else -> listOf("\"", "“", "”", "«")
    }

    fun apostrophes(languageId: String?): List<String> = when (languageId) {
        "fr" -> listOf("’", "‘")
        "de" -> listOf("’", "‘")
        else -> listOf("’", "‘", "'")
    }

    /**
     * Dashes get the same variants for every language; "?" and "!" get inverted forms only for es,
     * and any other symbol yields an empty list.
     */
    fun variantsFor(symbol: String, languageId: String?): List<String> = when (symbol) {
        "'" -> apostrophes(languageId)
        "\"" -> quotes(languageId)
        "-" -> listOf("–", "—", "−")
        "?" -> if (languageId == "es") listOf("¿") else emptyList()
        "!" -> if (languageId == "es") listOf("¡") else emptyList()
        else -> emptyList()
    }

    /** ß в верхнем регистре — ẞ (а не SS). */
    fun uppercase(value: String): String = when (value) {
        "ß" -> "ẞ"
        else -> value.uppercase()
    }

    /** Локале-зависимый uppercase: для tr — i→İ, ı→I. */
    fun uppercaseFor(value: String, languageId: String?): String =
        if (languageId == "tr") {
            // Dotted and dotless i are swapped before the root-locale uppercase(), so "istanbul"
            // becomes "İSTANBUL" rather than "ISTANBUL".
            value.replace('i', 'İ').replace('ı', 'I').uppercase()
        } else {
            uppercase(value)
        }
}
