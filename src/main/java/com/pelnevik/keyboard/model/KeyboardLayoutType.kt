/*
 * Keyboard pages; languageId is null only for the two symbol pages, which is what isLanguage
 * tests.
 */
package com.pelnevik.keyboard.model

enum class KeyboardLayoutType(val languageId: String?) {
    RU("ru"),
    EN("en"),
    DE("de"),
    FR("fr"),
    ES("es"),
    IT("it"),
    PT("pt"),
    PL("pl"),
    TR("tr"),
    UK("uk"),
    SYMBOLS(null),
    SYMBOLS_2(null);

    val isLanguage: Boolean get() = languageId != null
}
