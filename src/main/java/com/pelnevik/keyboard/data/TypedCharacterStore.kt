package com.pelnevik.keyboard.data

import android.content.Context
import java.io.File

/**
 * Lifetime typed-character counter.
 *
 * The value is cached in memory and persisted lazily: whenever the total reaches a multiple of
 * [FLUSH_EVERY] and on [flush]. A crash may lose the taps not yet written; the displayed total
 * stays exact during the session.
 */
object TypedCharacterStore {
    private const val FILE_NAME = "typed_chars.txt"
    private const val FLUSH_EVERY = 100

    private var cached: Long? = null
    private var dirty = false

    /**
     * This directory is excluded from automatic backup, so the count stays on this device.
     */
    private fun file(context: Context): File = File(context.noBackupFilesDir, FILE_NAME)

    /**
     * A missing, unreadable or non-numeric file counts as 0.
     */
    private fun readFile(context: Context): Long = try {
        file(context).readText().trim().toLongOrNull() ?: 0L
    } catch (_: Exception) {
        0L
    }

    @Synchronized
    fun read(context: Context): Long = cached ?: readFile(context).also { cached = it }

    /** Adds [count] taps and returns the new total. Persists when the total is a multiple of [FLUSH_EVERY]. */
    @Synchronized
    fun add(context: Context, count: Int): Long {
        // Zero or negative counts never lower the total.
        if (count <= 0) return read(context)
        val newTotal = read(context) + count
        cached = newTotal
        dirty = true
        // A flush happens only when the total lands exactly on a multiple: going from 98 to 103
        // skips it.
        if (newTotal % FLUSH_EVERY == 0L) flushLocked(context)
        return newTotal
    }

    @Synchronized
    fun flush(context: Context) = flushLocked(context)

    private fun flushLocked(context: Context) {
        if (!dirty) return
        val value = cached ?: return
        try {
            file(context).writeText(value.toString())
            // The flag is cleared only after a successful write, so a later flush retries.
            dirty = false
        } catch (_: Exception) {
            // Storage unavailable: the count keeps living in memory.
        }
    }

    @Synchronized
    fun reset(context: Context) {
        cached = 0L
        // No write is pending; the deleted file already reads as 0.
        dirty = false
        try {
            file(context).delete()
        } catch (_: Exception) {
        }
    }
}
