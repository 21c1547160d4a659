package com.pelnevik.keyboard.data

import com.pelnevik.keyboard.swipe.SwipeDictionary
import com.pelnevik.keyboard.swipe.WordEntry
import java.io.File

/**
 * Per-language word lists installed by the user.
 *
 * Files live in `<root>/language_packs/<tag>.txt` and are parsed by [SwipeDictionary].
 */
object LanguagePackStore {

    /** Below this size a "pack" is treated as not installed. */
    const val MIN_VALID_CHARS = 1000

    /** A usable pack yields at least this many words. */
    const val MIN_VALID_WORDS = 500

    private const val EXTENSION = ".txt"

    fun directory(root: File): File = File(root, "language_packs")

    fun file(root: File, language: String): File =
        File(directory(root), "$language$EXTENSION")

    fun isInstalled(root: File, language: String): Boolean =
        file(root, language).let { it.isFile && it.length() >= MIN_VALID_CHARS }

    /** Language tags with a valid pack on disk. */
    fun installed(root: File): Set<String> {
        val files = directory(root).listFiles() ?: return emptySet()
        return files
            .filter { it.isFile && it.name.endsWith(EXTENSION) && it.length() >= MIN_VALID_CHARS }
            .map { it.name.removeSuffix(EXTENSION) }
            .toSet()
    }

    /** Parses [text] into a word list. Responsibility of the caller to validate. */
    fun parse(text: String): List<WordEntry> =
        SwipeDictionary.parse(text.lineSequence())

    /** ETag sidecar written next to a pack. */
    private const val ETAG_SUFFIX = ".etag"

    fun etagFile(root: File, language: String): File =
        File(directory(root), "$language$EXTENSION$ETAG_SUFFIX")

    fun readEtag(root: File, language: String): String? =
        etagFile(root, language).takeIf { it.isFile }
            ?.readText()?.trim()?.ifEmpty { null }

    /**
     * Writes [text] via a temp file and rename so a failed write can't leave a
     * truncated pack behind. Also stores [etag] when given. Returns true on success.
     */
    fun save(root: File, language: String, text: String, etag: String? = null): Boolean {
        if (text.length < MIN_VALID_CHARS) return false
        val dir = directory(root)
        if (!dir.isDirectory && !dir.mkdirs()) return false

        val target = file(root, language)
        val temp = File(dir, "$language$EXTENSION.tmp")
        return try {
            temp.writeText(text)
            // The old pack goes first so renameTo has no existing target to collide with. In
            // between, no pack is installed.
            if (target.exists() && !target.delete()) return false
            val moved = temp.renameTo(target)
            // The ETag is written only after the pack is in place, so it never describes a pack
            // that failed to install. A pack saved without one drops the old pack's ETag.
            if (moved && !etag.isNullOrBlank()) {
                etagFile(root, language).writeText(etag)
            } else if (moved) {
                etagFile(root, language).delete()
            }
            moved
        } catch (_: Exception) {
            temp.delete()
            false
        }
    }

    /** Deletes the pack and its ETag. True when the pack itself is gone. */
    fun delete(root: File, language: String): Boolean {
        // The ETag is removed whether or not the pack exists; only the pack's deletion decides the
        // result.
        etagFile(root, language).delete()
        return file(root, language).delete()
    }
}
