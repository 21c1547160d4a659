package com.pelnevik.keyboard.model

/**
 * Буквенные раскладки языков клавиатуры. id совпадает с KeyboardLayoutType.languageId, title —
 * название языка на нём самом. Один вариант долгого нажатия становится подписью в углу клавиши,
 * несколько открывают ленту вариантов.
 */
object LanguageLayouts {
    private fun rows(vararg rows: String) = rows.map { row -> row.map { it.toString() } }

    val russian = LanguageLayout(
        id = "ru",
        title = "Русский",
        rows = rows("йцукенгшщзх", "фывапролджэ", "ячсмитьбю"),
        longPress = mapOf('е' to listOf("ё"), 'ь' to listOf("ъ"))
    )

    val english = LanguageLayout(
        id = "en",
        title = "English",
        rows = rows("qwertyuiop", "asdfghjkl", "zxcvbnm")
    )

    val german = LanguageLayout(
        id = "de",
        title = "Deutsch",
        rows = rows("qwertzuiop", "asdfghjkl", "yxcvbnm"),
        longPress = mapOf(
            'a' to listOf("ä", "à", "á"), 'o' to listOf("ö", "ó", "ò"),
            'u' to listOf("ü", "ú", "ù"), 's' to listOf("ß")
        )
    )

    val french = LanguageLayout(
        id = "fr",
        title = "Français",
        rows = rows("azertyuiop", "qsdfghjklm", "wxcvbn"),
        longPress = mapOf(
            'e' to listOf("é", "è", "ê", "ë"), 'a' to listOf("à", "â", "æ"),
            'u' to listOf("ù", "û", "ü"), 'i' to listOf("î", "ï"), 'o' to listOf("ô", "œ"),
            'c' to listOf("ç"), 'y' to listOf("ÿ")
        )
    )

    val spanish = LanguageLayout(
        id = "es",
        title = "Español",
        rows = rows("qwertyuiop", "asdfghjklñ", "zxcvbnm"),
        longPress = mapOf(
            'a' to listOf("á"), 'e' to listOf("é"), 'i' to listOf("í"), 'o' to listOf("ó"),
            'u' to listOf("ú", "ü")
        )
    )

    val italian = LanguageLayout(
        id = "it",
        title = "Italiano",
        rows = rows("qwertyuiop", "asdfghjkl", "zxcvbnm"),
        longPress = mapOf(
            'a' to listOf("à"), 'e' to listOf("è", "é"), 'i' to listOf("ì"), 'o' to listOf("ò"),
            'u' to listOf("ù")
        )
    )

    val portuguese = LanguageLayout(
        id = "pt",
        title = "Português",
        rows = rows("qwertyuiop", "asdfghjkl", "zxcvbnm"),
        longPress = mapOf(
            'a' to listOf("ã", "á", "â", "à"), 'e' to listOf("é", "ê"), 'i' to listOf("í"),
            'o' to listOf("õ", "ó", "ô"), 'u' to listOf("ú", "ü"), 'c' to listOf("ç")
        )
    )

    val polish = LanguageLayout(
        id = "pl",
        title = "Polski",
        rows = rows("qwertyuiop", "asdfghjkl", "zxcvbnm"),
        longPress = mapOf(
            'a' to listOf("ą"), 'c' to listOf("ć"), 'e' to listOf("ę"), 'l' to listOf("ł"),
            'n' to listOf("ń"), 'o' to listOf("ó"), 's' to listOf("ś"), 'z' to listOf("ż", "ź")
        )
    )

    val turkish = LanguageLayout(
        id = "tr",
        title = "Türkçe",
        rows = rows("qwertyuıopğü", "asdfghjklşi", "zxcvbnmöç"),
        longPress = mapOf('a' to listOf("â"), 'u' to listOf("û"))
    )

    val ukrainian = LanguageLayout(
        id = "uk",
        title = "Українська",
        rows = rows("йцукенгшщзхї", "фівапролджє", "ячсмитьбю"),
        longPress = mapOf('г' to listOf("ґ"), 'ь' to listOf("'"))
    )

    /** В порядке KeyboardLayoutType. */
    val all: List<LanguageLayout> = listOf(
        russian, english, german, french, spanish, italian, portuguese, polish, turkish, ukrainian
    )

    fun byId(id: String?): LanguageLayout? = all.firstOrNull { it.id == id }
}
