/*
 * Builds the enabled layouts in enum declaration order and picks a start, post-symbols or next
 * layout from that list; each call rebuilds it from enabledIds and falls back to RU and EN, so
 * first() cannot throw.
 */
package com.pelnevik.keyboard.model

/**
 * Правила цикла включённых языков. Если ни один язык не включён,
 * используются RU и EN.
 */
object LayoutCycle {
    fun languages(enabledIds: Set<String>): List<KeyboardLayoutType> =
        KeyboardLayoutType.values()
            .filter { it.languageId != null && it.languageId in enabledIds }
            .ifEmpty { listOf(KeyboardLayoutType.RU, KeyboardLayoutType.EN) }

    fun restore(savedId: String?, enabledIds: Set<String>): KeyboardLayoutType {
        val languages = languages(enabledIds)
        return languages.firstOrNull { it.languageId == savedId } ?: languages.first()
    }

    fun afterSymbols(saved: KeyboardLayoutType?, enabledIds: Set<String>): KeyboardLayoutType {
        val languages = languages(enabledIds)
        return if (saved != null && saved in languages) saved else languages.first()
    }

    fun next(current: KeyboardLayoutType, enabledIds: Set<String>): KeyboardLayoutType {
        val languages = languages(enabledIds)
        val index = languages.indexOf(current)
        // Wraps around: with [RU, EN], next(EN) is RU; a current layout no longer enabled restarts
        // at the first.
        return if (index == -1) languages.first() else languages[(index + 1) % languages.size]
    }
}
