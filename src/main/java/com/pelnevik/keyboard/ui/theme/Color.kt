/*
 * Defines the keyboard's light and dark palettes plus shared accent colors, written as ARGB hex
 * literals.
 */
package com.pelnevik.keyboard.ui.theme

import androidx.compose.ui.graphics.Color

// Light keyboard
val lightBackground = Color(0xFFF3F4F6)
val lightKeyBackground = Color(0xFFFFFFFF)
val lightKeyText = Color(0xFF111827)
/**
 * Alpha 0x1F is 31 of 255, giving black at about 12% opacity.
 */
val lightKeyShadow = Color(0x1F000000)
val lightSpecialKeyBackground = Color(0xFFE5E7EB)

// Dark keyboard
val darkBackground = Color(0xFF18181B)
val darkKeyBackground = Color(0xFF27272A)
val darkKeyText = Color(0xFFFAFAFA)
/**
 * Alpha 0x3D is 61 of 255, about 24% black.
 */
val darkKeyShadow = Color(0x3D000000)
val darkSpecialKeyBackground = Color(0xFF3F3F46)

// Accents
val aiAccent = Color(0xFF6366F1)
val aiAccentLight = Color(0xFF818CF8)
val recordingRed = Color(0xFFEF4444)
val successGreen = Color(0xFF10B981)
val searchBlue = Color(0xFF005BFF)
