package com.pelnevik.keyboard.data

import com.pelnevik.keyboard.swipe.WordEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LanguagePackStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /** [first] followed by [count] filler words, one "word frequency" a line. */
    private fun pack(first: String, count: Int) = "$first 100\n" +
        (0 until count).joinToString("\n") { i -> "mot" + i.toString().map { 'a' + (it - '0') }.joinToString("") + " 1" }

    @Test
    fun aPackIsInstalledWholeWithItsEtagAndRemovedWithIt() {
        val root = tmp.root
        assertFalse(LanguagePackStore.save(root, "fr", "bonjour 1")) // too short to be a pack
        assertEquals(emptySet<String>(), LanguagePackStore.installed(root))
        assertTrue(LanguagePackStore.save(root, "fr", pack("ancien", 300), "\"v1\""))
        assertTrue(LanguagePackStore.save(root, "fr", pack("nouveau", 300), "\"v2\"")) // an update
        assertEquals(setOf("fr"), LanguagePackStore.installed(root))
        assertEquals("\"v2\"", LanguagePackStore.readEtag(root, "fr"))
        assertTrue(LanguagePackStore.file(root, "fr").readText().startsWith("nouveau"))
        assertTrue(LanguagePackStore.delete(root, "fr"))
        assertNull(LanguagePackStore.readEtag(root, "fr"))
        assertEquals(emptySet<String>(), LanguagePackStore.installed(root))
        assertEquals(listOf(WordEntry("salut", 5), WordEntry("monde", 0)),
            LanguagePackStore.parse("# mots\nsalut  5\n\nmonde\n"))
    }

    @Test
    fun aPackGivesSuggestionsOnlyWithEnoughWords() {
        val root = tmp.root
        LanguagePacks.forget("fr")
        LanguagePackStore.save(root, "fr", pack("bonjour", 200))
        assertNull(LanguagePacks.predictor(root, "fr"))
        LanguagePackStore.save(root, "fr", pack("bonjour", 600))
        LanguagePacks.forget("fr") // as the settings screen does after a download
        assertEquals(listOf("bonjour"), LanguagePacks.predictor(root, "fr")!!.suggest("bo"))
    }
}
