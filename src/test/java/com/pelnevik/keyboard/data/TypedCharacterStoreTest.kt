package com.pelnevik.keyboard.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Rules behind the typed-character count: the total only grows and survives a restart once written. */
@RunWith(RobolectricTestRunner::class)
class TypedCharacterStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A new process: the in-memory total is gone, the file is read again. */
    private fun restart() = ReflectionHelpers.setStaticField(TypedCharacterStore::class.java, "cached", null)

    @Test
    fun totalGrowsAndIsWrittenAtEachHundredAndOnFlush() {
        TypedCharacterStore.reset(context)
        assertEquals(60L, TypedCharacterStore.add(context, 60))
        assertEquals(60L, TypedCharacterStore.add(context, 0))
        assertEquals(60L, TypedCharacterStore.add(context, -5))
        assertEquals(100L, TypedCharacterStore.add(context, 40))
        restart()
        assertEquals(100L, TypedCharacterStore.read(context))
        TypedCharacterStore.add(context, 3)
        TypedCharacterStore.flush(context)
        restart()
        assertEquals(103L, TypedCharacterStore.read(context))
    }

    @Test
    fun resetAndUnreadableFileCountAsZero() {
        TypedCharacterStore.add(context, 100)
        TypedCharacterStore.reset(context)
        restart()
        assertEquals(0L, TypedCharacterStore.read(context))
        File(context.noBackupFilesDir, "typed_chars.txt").writeText("abc")
        restart()
        assertEquals(0L, TypedCharacterStore.read(context))
    }
}
