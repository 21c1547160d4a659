package com.pelnevik.keyboard.ui.theme

import androidx.compose.ui.graphics.Color

// Light keyboard
val LightBackground = Color(0xFFF3F4F6)
val LightKeyBackground = Color(0xFFFFFFFF)
val LightKeyText = Color(0xFF111827)
val LightKeyShadow = Color(0x1F000000)
val LightSpecialKeyBackground = Color(0xFFE5E7EB)

// Dark keyboard
val DarkBackground = Color(0xFF18181B)
val DarkKeyBackground = Color(0xFF27272A)
val DarkKeyText = Color(0xFFFAFAFA)
val DarkKeyShadow = Color(0x3D000000)
val DarkSpecialKeyBackground = Color(0xFF3F3F46)

// Accents
val AiAccent = Color(0xFF6366F1)
val AiAccentLight = Color(0xFF818CF8)
val RecordingRed = Color(0xFFEF4444)
val SuccessGreen = Color(0xFF10B981)
val SearchBlue = Color(0xFF005BFF)
