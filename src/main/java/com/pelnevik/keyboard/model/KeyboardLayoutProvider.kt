/*
 * Builds every keyboard page as rows of KeyModel and returns them by KeyboardLayoutType through
 * layoutFor. Letter pages come from lettersLayout, which turns a LanguageLayout's rows into keys,
 * puts shift and delete around its last row, and appends the same bottom row to each. The two
 * symbol pages are written out by hand. Every page is built once, when the object initializes, and
 * the same lists are returned afterwards.
 */
package com.pelnevik.keyboard.model

object KeyboardLayoutProvider {
    val ruLayout = lettersLayout(LanguageLayouts.russian)
    val enLayout = lettersLayout(LanguageLayouts.english)
    val deLayout = lettersLayout(LanguageLayouts.german)
    val frLayout = lettersLayout(LanguageLayouts.french)
    val esLayout = lettersLayout(LanguageLayouts.spanish)
    val itLayout = lettersLayout(LanguageLayouts.italian)
    val ptLayout = lettersLayout(LanguageLayouts.portuguese)
    val plLayout = lettersLayout(LanguageLayouts.polish)
    val trLayout = lettersLayout(LanguageLayouts.turkish)
    val ukLayout = lettersLayout(LanguageLayouts.ukrainian)

    /**
     * First symbol page: two ten-key rows, then nine keys between the more-symbols switch and
     * delete, then the bottom row. Row weights sum to 10, 10, 9.6 and 9.0.
     */
    val symbolsLayout = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0").map { KeyModel(it) },
        listOf("@", "#", "$", "%", "&", "-", "+", "(", ")", "/").map { KeyModel(it) },
        listOf(KeyModel("=/<", action = KeyAction.SWITCH_TO_MORE_SYMBOLS, weight = 1.2f)) +
                listOf("*", "\"", "'", ":", ";", "!", "?").map { KeyModel(it) } +
                listOf(KeyModel(action = KeyAction.DELETE, weight = 1.4f)),
        listOf(
            KeyModel("ABC", action = KeyAction.SWITCH_TO_LETTERS, weight = 1.4f),
            KeyModel(",", weight = 1f),
            KeyModel(" ", action = KeyAction.SPACE, weight = 4.2f),
            KeyModel(".", secondaryText = ",", weight = 1f),
            KeyModel("↵", "/", KeyAction.ENTER, 1.4f)
        )
    )

    /**
     * Mirrors the first symbol page row for row, with 123 going back to it; only the
     * letters-switch label differs.
     */
    val symbols2Layout = listOf(
        listOf("~", "`", "|", "•", "√", "π", "÷", "×", "§", "Δ").map { KeyModel(it) },
        listOf("£", "€", "$", "¢", "^", "°", "=", "{", "}", "\\").map { KeyModel(it) },
        listOf(KeyModel("123", action = KeyAction.SWITCH_TO_SYMBOLS, weight = 1.2f)) +
                listOf("%", "©", "®", "™", "✓", "[", "]").map { KeyModel(it) } +
                listOf(KeyModel(action = KeyAction.DELETE, weight = 1.4f)),
        listOf(
            KeyModel("АБВ", action = KeyAction.SWITCH_TO_LETTERS, weight = 1.4f),
            KeyModel(",", weight = 1f),
            KeyModel(" ", action = KeyAction.SPACE, weight = 4.2f),
            KeyModel(".", secondaryText = ",", weight = 1f),
            KeyModel("↵", "/", KeyAction.ENTER, 1.4f)
        )
    )

    /**
     * The when is exhaustive over the enum, so a new KeyboardLayoutType value will not compile
     * until it gets a branch here.
     */
    fun layoutFor(type: KeyboardLayoutType): List<List<KeyModel>> = when (type) {
        KeyboardLayoutType.RU -> ruLayout
        KeyboardLayoutType.EN -> enLayout
        KeyboardLayoutType.DE -> deLayout
        KeyboardLayoutType.FR -> frLayout
        KeyboardLayoutType.ES -> esLayout
        KeyboardLayoutType.IT -> itLayout
        KeyboardLayoutType.PT -> ptLayout
        KeyboardLayoutType.PL -> plLayout
        KeyboardLayoutType.TR -> trLayout
        KeyboardLayoutType.UK -> ukLayout
        KeyboardLayoutType.SYMBOLS -> symbolsLayout
        KeyboardLayoutType.SYMBOLS_2 -> symbols2Layout
    }

    /**
     * Only the last language row gets shift and delete. Three language rows give four rows, the
     * third being shift, letters, delete. Empty rows give just the bottom row.
     */
    private fun lettersLayout(language: LanguageLayout) = language.rows.mapIndexed { rowIndex, row ->
        val keys = row.map { letter -> letterKey(letter, language) }
        if (rowIndex < language.rows.lastIndex) keys else
            listOf(KeyModel(action = KeyAction.SHIFT, weight = 1.4f)) + keys + listOf(KeyModel(action = KeyAction.DELETE, weight = 1.4f))
    } + listOf(lettersBottomRow())

    /**
     * The longPress lookup uses the lowercased first char, so upper- and lowercase labels share
     * entries. The label must be non-empty or first() throws. A hint appears only with exactly one
     * variant; two or more give none.
     */
    private fun letterKey(letter: String, language: LanguageLayout): KeyModel {
        val longPress = language.longPress[letter.first().lowercaseChar()].orEmpty()
        return KeyModel(
            primaryText = letter,
            secondaryText = longPress.singleOrNull(),
            longPress = longPress
        )
    }

    /**
     * Weights sum to 8.9, with a 3.6 space against 4.2 on the symbol pages.
     */
    private fun lettersBottomRow() = listOf(
        KeyModel("123", action = KeyAction.SWITCH_TO_SYMBOLS, weight = 1.2f),
        KeyModel("🌐", action = KeyAction.SWITCH_LANGUAGE, weight = 0.8f),
        KeyModel(",", weight = 1f),
        KeyModel(" ", action = KeyAction.SPACE, weight = 3.6f),
        KeyModel(".", secondaryText = ",", weight = 1f),
        KeyModel("↵", "/", KeyAction.ENTER, 1.3f)
    )
}
