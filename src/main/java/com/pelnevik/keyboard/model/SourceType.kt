package com.pelnevik.keyboard.model

/** Откуда взят исходный текст. */
enum class SourceType { CLIPBOARD, INPUT, CAPTURE }
