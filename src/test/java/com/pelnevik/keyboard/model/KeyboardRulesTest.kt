package com.pelnevik.keyboard.model

import com.pelnevik.keyboard.model.KeyboardLayoutType.DE
import com.pelnevik.keyboard.model.KeyboardLayoutType.EN
import com.pelnevik.keyboard.model.KeyboardLayoutType.ES
import com.pelnevik.keyboard.model.KeyboardLayoutType.RU
import com.pelnevik.keyboard.model.KeyboardLayoutType.UK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardRulesTest {
    private val enabled = setOf("uk", "en", "ru")

    @Test
    fun layoutCycleFollowsTheEnumWrapsAndFallsBack() {
        assertEquals(listOf(RU, EN, UK), LayoutCycle.languages(enabled))
        assertEquals(listOf(RU, EN), LayoutCycle.languages(setOf("xx")))
        assertEquals(RU, LayoutCycle.next(UK, enabled))
        assertEquals(RU, LayoutCycle.next(DE, enabled))
        assertEquals(EN, LayoutCycle.restore("en", enabled))
        assertEquals(RU, LayoutCycle.restore("de", enabled))
        assertEquals(UK, LayoutCycle.afterSymbols(UK, enabled))
        assertEquals(RU, LayoutCycle.afterSymbols(DE, enabled))
    }

    @Test
    fun languageDetectorReadsScriptThenHintLocales() {
        assertEquals(UK, LanguageDetector.byScript("Привіт, їжак"))
        assertEquals(RU, LanguageDetector.byScript("Привет, ok"))
        assertEquals(EN, LanguageDetector.byScript("hello, мир"))
        assertNull(LanguageDetector.byScript("ab вг 12"))
        assertEquals(UK, LanguageDetector.byLocale(" uk-UA"))
        assertNull(LanguageDetector.byLocale("zh-CN"))

        val enabled = setOf("ru", "en", "es")
        assertEquals(EN, LanguageDetector.detect("hi ", listOf("es"), enabled, RU))
        // The text's own language ends the search: no hint overrides it.
        assertNull(LanguageDetector.detect("hi ", listOf("es"), enabled, EN))
        assertNull(LanguageDetector.detect("Привіт, їжак", listOf("es"), enabled, RU))
        // Without letters the first enabled hint other than the current language wins.
        assertEquals(ES, LanguageDetector.detect("12 ", listOf("de", "ru", "es"), enabled, RU))
    }

    @Test
    fun autoCapitalsAtSentenceStartsButNotAfterAddresses() {
        listOf("", "  ", "Hi. ", "Привет. ", "Wow! ", "Yes?").forEach { assertTrue(it, KeyboardTextRules.isAutoCapContext(it)) }
        listOf("hi, ", "hi", "see www.site.ru. ", "me@mail.ru. ", "site.ru. ").forEach {
            assertFalse(it, KeyboardTextRules.isAutoCapContext(it))
        }
    }

    @Test
    fun typographyFollowsTheLanguage() {
        assertEquals("İI", LanguageTypography.uppercaseFor("iı", "tr"))
        assertEquals("I", LanguageTypography.uppercaseFor("i", "en"))
        assertEquals("ẞ", LanguageTypography.uppercaseFor("ß", "de"))
        assertEquals(listOf("¿"), LanguageTypography.variantsFor("?", "es"))
        assertTrue(LanguageTypography.variantsFor("?", "ru").isEmpty())
        assertEquals("«", LanguageTypography.variantsFor("\"", "ru")[0])
        assertEquals("\"", LanguageTypography.variantsFor("\"", "en")[0])
    }
}
