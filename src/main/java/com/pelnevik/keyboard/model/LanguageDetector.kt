package com.pelnevik.keyboard.model

import java.util.Locale

/**
 * Определение языка раскладки: сначала по буквам текста перед курсором,
 * затем по подсказанным локалям поля ввода.
 */
object LanguageDetector {

    fun byLocale(locale: String?): KeyboardLayoutType? {
        val tag = locale?.trim()?.lowercase(Locale.ROOT) ?: return null
        // Берём первые 2 буквы: "uk-UA" → "uk", "ru-RU" → "ru".
        val lang = tag.take(2)
        return KeyboardLayoutType.values().firstOrNull { it.languageId == lang }
    }

    fun byScript(text: String?): KeyboardLayoutType? {
        if (text.isNullOrEmpty()) return null
        var uk = 0
        var cyrillic = 0
        var latin = 0
        for (c in text) {
            when {
                c in 'а'..'я' || c == 'ё' -> cyrillic++
                c in 'А'..'Я' || c == 'Ё' -> cyrillic++
                c in 'a'..'z' || c in 'A'..'Z' -> latin++
            }
            // These letters lie outside а..я, so they count as Cyrillic only here, once each.
            if (c in "ієїґІЄЇҐ") {
                uk++
                cyrillic++
            }
        }
        // Ощутимая доля кириллицы с признаками укр.букв → украинский.
        if (uk >= 2 && uk * 5 >= cyrillic) return KeyboardLayoutType.UK
        // Equal Cyrillic and Latin counts fall through to null.
        if (cyrillic > latin && cyrillic > 0) return KeyboardLayoutType.RU
        if (latin > cyrillic && latin > 0) return KeyboardLayoutType.EN
        return null
    }

    /**
     * Возвращает рекомендованный язык алфавита или null, если сигнала
     * нет, язык не включён или он совпадает с текущим.
     */
    fun detect(
        textBeforeCursor: String?,
        hintLocales: List<String>,
        enabledIds: Set<String>,
        current: KeyboardLayoutType
    ): KeyboardLayoutType? {
        // A script signal ends the search even when it is then rejected. Hint locales are read
        // only when byScript returns null, meaning no letters or equal counts.
        byScript(textBeforeCursor)?.let { script ->
            if (script.languageId != null && script != current &&
                script.languageId in enabledIds) return script
            return null
        }
        for (tag in hintLocales) {
            val fromLocale = byLocale(tag) ?: continue
            val id = fromLocale.languageId
            if (id != null && id in enabledIds && fromLocale != current) {
                return fromLocale
            }
        }
        return null
    }
}
