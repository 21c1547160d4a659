package com.pelnevik.keyboard.model

/** Состояние кнопки Shift/CapsLock. */
enum class ShiftState {
    /** Выключен. */
    OFF,

    /** Разовая заглавная. */
    ONCE,

    /** Заглавные закреплены. */
    CAPS_LOCK
}
