package com.pelnevik.keyboard.data

import com.pelnevik.keyboard.data.Templates.CommandMatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules behind templates in the keyboard and on the templates screen: command normalisation, edits, command lookup. */
@RunWith(RobolectricTestRunner::class)
class TemplatesRulesTest {
    private val abc = listOf("/a", "/b", "/c").map { MessageTemplate(it, "text $it") }
    private fun commands(list: List<MessageTemplate>) = list.map { it.command }

    @Test
    fun normalizeCommandKeepsOneLowercaseTokenOfValidLength() {
        assertEquals("/crypto", Templates.normalizeCommand("  /CRYPTO "))
        assertEquals("/crypto", Templates.normalizeCommand("/Crypto@bot extra"))
        assertEquals("/привет_1", Templates.normalizeCommand("/Привет_1"))
        assertEquals("/" + "a".repeat(31), Templates.normalizeCommand("/" + "a".repeat(31)))
        listOf("/" + "a".repeat(32), "/", "crypto", "/a-b").forEach { assertNull(it, Templates.normalizeCommand(it)) }
    }

    @Test
    fun upsertAppendsEditsInPlaceAndKeepsCommandsUnique() {
        assertEquals(listOf("/a", "/b", "/c", "/d"), commands(Templates.upsert(abc, -1, "/D", "d", false)))
        val edited = Templates.upsert(abc, 1, "/b", "  new  ", true)
        assertEquals(listOf("/a", "/b", "/c"), commands(edited))
        assertEquals(MessageTemplate("/b", "new", true, false), edited[1])
        // Renaming the last row into an existing command drops the other row.
        assertEquals(listOf("/b", "/a"), commands(Templates.upsert(abc, 2, "/a", "z", false)))
        // Blank text deletes the row; a bad or built-in command changes nothing.
        assertEquals(listOf("/a", "/c"), commands(Templates.upsert(abc, 1, "/b", "  ", false)))
        assertEquals(abc, Templates.upsert(abc, 1, "bad", "text", false))
        assertEquals(abc, Templates.upsert(abc, -1, "/crypto", "mine", false))
        val full = (1..Templates.MAX_CUSTOM_COUNT).map { MessageTemplate("/t$it", "x") }
        assertEquals(full, Templates.upsert(full, full.size, "/new", "n", false))
    }

    @Test
    fun extractCommandTakesTheCommandBeforeTheCursorWithItsArgument() {
        assertEquals(CommandMatch("/crypto", 7), Templates.extractCommand("курс? /CRYPTO"))
        // An unknown command is still extracted (the keyboard then says it is not found).
        assertEquals(CommandMatch("/weather", 9), Templates.extractCommand("/weather "))
        assertEquals(CommandMatch("/country", 23, "Новая Зеландия"), Templates.extractCommand("Ok /country Новая Зеландия"))
        assertNull(Templates.extractCommand("/country " + "x".repeat(81)))
        assertNull(Templates.extractCommand("просто текст"))
        assertNull(Templates.extractCommand("  "))
    }

    @Test
    fun commandInTakesTheLastKnownCommandAndTheRestOfItsLine() {
        val own = listOf(MessageTemplate("/hi", "Привет"))
        assertEquals(CommandMatch("/hi", 0, "Анна"), Templates.commandIn(own, "см. /crypto\nи /HI Анна\nещё /unknown x"))
        assertEquals(CommandMatch("/crypto", 0, ""), Templates.commandIn(emptyList(), "/crypto"))
        assertEquals(Templates.MAX_ARGUMENT_LENGTH, Templates.commandIn(own, "/hi " + "я".repeat(100))!!.argument.length)
        assertNull(Templates.commandIn(emptyList(), "скажи /hi"))
        assertNull(Templates.commandIn(own, "   "))
    }
}
