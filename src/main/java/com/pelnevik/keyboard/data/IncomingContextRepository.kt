package com.pelnevik.keyboard.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Captured chat messages. A small, recent, de-duplicated
 * buffer of the newest messages is kept here.
 */
object IncomingContextRepository {

    private const val MAX_MESSAGES = 3

    private val _messages =
        MutableStateFlow<List<CapturedMessage>>(emptyList())

    val messages: StateFlow<List<CapturedMessage>> =
        _messages.asStateFlow()

    fun addMessage(message: CapturedMessage) {
        val text = message.text.trim()
        // Trimming first means a blank text becomes empty and fails the length check; anything
        // under two characters is dropped.
        if (text.isBlank() || text.length < 2) return

        // Stored texts are already trimmed, so " hi " and "hi" count as the same message. A repeat
        // is ignored even when its earlier copy is the oldest entry.
        if (_messages.value.any { it.text == text }) return

        // With three stored, adding a fourth evicts the oldest.
        _messages.value =
            (_messages.value + message.copy(text = text))
                .takeLast(MAX_MESSAGES)
    }

    /**
     * Replace the stored context with the incoming messages of a snapshot.
     *
     * Messages whose text is already stored keep their existing entry; duplicates are
     * dropped and `takeLast` keeps the three-message cap.
     */
    fun setMessages(messages: List<CapturedMessage>) {
        val incoming = messages
            .filter { it.isIncoming }
        // A snapshot with no incoming messages leaves the buffer untouched rather than clearing
        // it.
        if (incoming.isEmpty()) return

        val existingByText = _messages.value.associateBy { it.text }

        // An already-stored text keeps its stored entry with all its other fields; distinctBy then
        // keeps the first of any repeats.
        val normalized = incoming
            .map { message ->
                message.copy(text = message.text.trim())
                    .let { normalized -> existingByText[normalized.text] ?: normalized }
            }
            .filter { it.text.length >= 2 }
            .distinctBy { it.text }
            .takeLast(MAX_MESSAGES)

        _messages.value = normalized
    }

    fun incomingTexts(limit: Int = 5): List<String> =
        _messages.value
            .filter { it.isIncoming }
            .map { it.text }
            .takeLast(limit)

    fun clear() {
        _messages.value = emptyList()
    }
}
