package com.pelnevik.keyboard.data

/**
 * Built-in templates, limits, and pure helpers for command handling.
 *
 * Keeping these functions free of Android dependencies makes the trickiest UX deterministic:
 * command normalization, typed fallback extraction, and preservation of a command's position.
 */
object Templates {

    const val CRYPTO_COMMAND = "/crypto"
    const val MAX_TEXT_LENGTH = 4_000
    const val MAX_COMMAND_LENGTH = 32
    const val MAX_ARGUMENT_LENGTH = 80
    const val MAX_CUSTOM_COUNT = 20

    fun builtin(): List<MessageTemplate> = listOf(
        builtinTemplate(CRYPTO_COMMAND, "Курсы криптовалют за 24 часа (USD)"),
        builtinTemplate("/fiat", "Курсы ЦБ РФ и изменение за день"),
        builtinTemplate("/ip", "Справка по IP-адресу: /ip 8.8.8.8"),
        builtinTemplate("/launch", "Ближайшие запуски ракет и их статус"),
        builtinTemplate("/orbit", "Кто сейчас на орбите и где МКС"),
        builtinTemplate("/quake", "Землетрясения за сутки (магнитуда ≥ 4.5)"),
        builtinTemplate("/games", "Бесплатные раздачи игр в Steam, Epic и GOG"),
        builtinTemplate("/history", "Этот день в истории — на русском"),
        builtinTemplate("/tech", "Топ новостей Hacker News"),
        builtinTemplate("/recipe", "Случайный рецепт с ингредиентами"),
        builtinTemplate("/cocktail", "Случайный коктейль с рецептом"),
        builtinTemplate("/country", "Досье на страну: /country Япония"),
        builtinTemplate("/holiday", "Ближайшие праздники в мире"),
    )

    /** Built-in templates are plain messages marked as built-in. */
    private fun builtinTemplate(command: String, text: String): MessageTemplate =
        MessageTemplate(command, text, false, true)

    fun builtinCommands(): Set<String> = builtin().map { it.command }.toSet()

    fun normalizeCommand(raw: String): String? {
        // Lowercasing first lets "/CRYPTO" resolve to the built-in "/crypto".
        val value = raw.trim().lowercase()
        if (!value.startsWith("/")) return null
        // Only the first whitespace-separated token counts, and any "@suffix" is cut, so
        // "/Crypto@bot extra" becomes "/crypto".
        val token = value.split(Regex("\\s+"), limit = 2).first().substringBefore("@")
        // The length includes the slash, so a lone "/" is rejected and at most 31 characters may
        // follow it.
        if (token.length !in 2..MAX_COMMAND_LENGTH) return null
        if (!token.drop(1).all { it.isLetterOrDigit() || it == '_' }) return null
        return token
    }

    fun normalizeText(raw: String): String =
        raw.trim().take(MAX_TEXT_LENGTH)

    fun isTextTooLong(raw: String): Boolean =
        raw.trim().length > MAX_TEXT_LENGTH

    /** Built-ins and a valid persisted list combined for rendering and invoking. */
    fun all(custom: List<MessageTemplate>): List<MessageTemplate> =
        builtin() + sanitize(custom)

    /**
     * Returns the only custom set that may be persisted or rendered.
     *
     * Invalid commands and empty texts are dropped, texts are capped,
     * and built-in command names are reserved for the app itself.
     */
    fun sanitize(custom: List<MessageTemplate>): List<MessageTemplate> {
        // Invalid commands, reserved built-in names and blank texts are dropped before
        // deduplication and the cap.
        val accepted = custom.mapNotNull { raw ->
            val command = normalizeCommand(raw.command) ?: return@mapNotNull null
            if (command in builtinCommands()) return@mapNotNull null
            val text = normalizeText(raw.text)
            if (text.isEmpty()) null else MessageTemplate(command, text, raw.isPrompt, false)
        }
        // The first occurrence of a command wins, and the cap counts only distinct valid items.
        return accepted
            .distinctBy { it.command }
            .take(MAX_CUSTOM_COUNT)
    }

    /**
     * Inserts or replaces a custom command without changing its slot in the picker.
     *
     * An index outside the list means “new item”, which is appended. A valid index keeps the
     * replacement at that slot. An invalid command leaves the validated set unchanged; blank text
     * removes the item at a valid index.
     */
    fun upsert(
        custom: List<MessageTemplate>,
        index: Int,
        command: String,
        text: String,
        isPrompt: Boolean,
    ): List<MessageTemplate> {
        // The index always refers to the sanitized list, not to the raw input.
        val sanitized = sanitize(custom).toMutableList()
        val normalized = normalizeCommand(command)
        val normalizedText = normalizeText(text)
        // A bad command with non-empty text leaves the list as it is; blank text at a valid index
        // deletes that row.
        if (normalized == null || normalizedText.isEmpty()) {
            if (index in sanitized.indices && normalizedText.isEmpty()) sanitized.removeAt(index)
            return sanitized
        }

        val replacement = MessageTemplate(normalized, normalizedText, isPrompt, false)
        val replaceExisting = index in sanitized.indices
        // Dropping any other row with the same command keeps commands unique when an edit renames
        // into an existing one.
        val withoutSlotOrCommand = sanitized.filterIndexed { itemIndex, item ->
            itemIndex != index && item.command != normalized
        }.toMutableList()
        val target = if (replaceExisting) {
            // The slot is shifted left by any removed duplicate above it. For [/a, /b, /c] with
            // index 2 and command "/a", the rest is [/b] and the target is 1, giving [/b, /a].
            sanitized.take(index).count { it.command != normalized }
        } else {
            withoutSlotOrCommand.size
        }
        withoutSlotOrCommand.add(target.coerceAtMost(withoutSlotOrCommand.size), replacement)
        // If the list already holds MAX_CUSTOM_COUNT items, an appended one is cut here.
        return sanitize(withoutSlotOrCommand)
    }

    /** Removes one row without disturbing the order of the command buttons that remain. */
    fun remove(custom: List<MessageTemplate>, index: Int): List<MessageTemplate> {
        val sanitized = sanitize(custom)
        return if (index in sanitized.indices) {
            sanitized.filterIndexed { itemIndex, _ -> itemIndex != index }
        } else sanitized
    }

    /** Resolves a command against built-ins and the persisted custom list. */
    fun find(custom: List<MessageTemplate>, command: String): MessageTemplate? {
        val normalized = normalizeCommand(command) ?: return null
        return all(custom).firstOrNull { it.command == normalized }
    }

    data class CommandMatch(val command: String, val typedLength: Int, val argument: String = "")

    /**
     * Finds the last known command in an arbitrary insertion, together with the first line
     * of text after it as its argument.
     */
    fun commandIn(custom: List<MessageTemplate>, text: String): CommandMatch? {
        if (text.isBlank()) return null
        val available = all(custom).map { it.command }.toSet()
        val matches = Regex("/[\\p{L}\\p{N}_]+")
            .findAll(text)
        /**
         * Unknown commands are skipped, so the last command that exists wins. Tokens longer than
         * the command limit fail normalization.
         */
        val last = matches.lastOrNull { normalizeCommand(it.value) in available } ?: return null
        val command = normalizeCommand(last.value) ?: return null
        /**
         * The argument is the rest of that line only; it may be empty.
         */
        val argument = text.substring(last.range.last + 1).lineSequence().first().trim()
            .take(MAX_ARGUMENT_LENGTH)
        /**
         * A typed length of 0 means no text before the cursor is to be replaced.
         */
        return CommandMatch(command, 0, argument)
    }

    /**
     * Extracts a command immediately before the cursor, such as `/crypto`, or a command
     * followed by a short argument, such as `/country Япония`.
     */
    fun extractCommand(textBeforeCursor: String): CommandMatch? {
        if (textBeforeCursor.isBlank()) return null

        // The last token works even before a space exists, including unknown `/weather`.
        Regex("(\\S+)\\s*$").find(textBeforeCursor)
            ?.let { match ->
                normalizeCommand(match.groupValues[1])?.let { command ->
                    return CommandMatch(command, textBeforeCursor.length - match.range.first)
                }
            }

        // Otherwise look for the last command followed by a short non-empty argument.
        val matches = Regex("/([\\p{L}\\p{N}_]{1,31})(?=\\s)")
            .findAll(textBeforeCursor)
            .toList()

        for (match in matches.asReversed()) {
            val command = normalizeCommand(match.value) ?: continue
            // The argument runs to the cursor and may span lines; it must be 1 to 80 characters.
            val argument = textBeforeCursor.substring(match.range.last + 1).trim()
            if (argument.isEmpty() || argument.length > MAX_ARGUMENT_LENGTH) continue
            return CommandMatch(command, textBeforeCursor.length - match.range.first, argument)
        }
        return null
    }
}
