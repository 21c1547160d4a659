package com.pelnevik.keyboard.data

import org.junit.Assert.assertEquals
import org.junit.Test

class CustomStylesRulesTest {
    private val two = listOf(CustomStyle("A", "a"), CustomStyle("B", "b"))

    @Test
    fun upsertTrimsCutsReplacesAndAppendsOutsideTheList() {
        assertEquals(listOf(CustomStyle("A", "a"), CustomStyle("Calm", "be calm")),
            CustomStyles.upsert(two, 1, "  Calm ", " be calm  "))
        assertEquals(two + CustomStyle("C", ""), CustomStyles.upsert(two, -1, "C", ""))
        assertEquals(two + CustomStyle("C", ""), CustomStyles.upsert(two, 7, "C", ""))
        val long = CustomStyles.upsert(emptyList(), -1, "t".repeat(50), "p".repeat(600)).single()
        assertEquals(40, long.title.length)
        assertEquals(500, long.prompt.length)
    }

    @Test
    fun blankTitleRemovesOnlyAtAValidIndexAndTheListStopsAtTen() {
        assertEquals(listOf(CustomStyle("B", "b")), CustomStyles.upsert(two, 0, "   ", "x"))
        assertEquals(two, CustomStyles.upsert(two, 5, " ", "x"))
        val ten = (1..10).map { CustomStyle("S$it") }
        assertEquals(ten, CustomStyles.upsert(ten, -1, "Eleventh", ""))
        assertEquals(CustomStyle("New"), CustomStyles.upsert(ten, 9, "New", "")[9])
    }

    @Test
    fun removeKeepsTheOrderAndIgnoresAnIndexOutside() {
        val three = two + CustomStyle("C")
        assertEquals(listOf(CustomStyle("A", "a"), CustomStyle("C")), CustomStyles.remove(three, 1))
        assertEquals(three, CustomStyles.remove(three, 3))
        assertEquals(three, CustomStyles.remove(three, -1))
    }
}
