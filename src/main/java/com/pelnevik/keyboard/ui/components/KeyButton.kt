/*
 * Draws one keyboard key as a Compose box and turns touches on it into press and long-press
 * callbacks. The background, text color, shadow, shrink scale and labels all come from the key's
 * action, the dark flag and the shift state. A single pointer handler sets the pressed flag that
 * drives the shrink animation and shadow depth, and it also fires haptics. The delete key calls
 * the press callback on touch-down and keeps repeating it while held. Other keys report through
 * tap or long-press. The space bar draws a small glyph from SpaceHint instead of text and skips
 * every label.
 */
package com.pelnevik.keyboard.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.model.KeyAction
import com.pelnevik.keyboard.model.KeyModel
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.aiAccentLight
import com.pelnevik.keyboard.ui.theme.searchBlue
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyShadow
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.darkSpecialKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyShadow
import com.pelnevik.keyboard.ui.theme.lightKeyText
import com.pelnevik.keyboard.ui.theme.lightSpecialKeyBackground
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Individual Key Component with Press and Long-Press
 */
@Composable
fun KeyButton(
    key: KeyModel,
    displayLetter: String,
    onKeyPress: (KeyModel) -> Unit,
    onKeyLongPress: ((KeyModel) -> Unit)? = null,
    isHapticEnabled: Boolean = true,
    hapticStrength: Int = 2,
    modifier: Modifier = Modifier,
    isDark: Boolean = androidx.compose.foundation.isSystemInDarkTheme(),
    fontSize: TextUnit = 18.sp,
    isShift: Boolean = false,
    fillHeight: Boolean = true
) {
    // The host view is used only to trigger haptic feedback from inside the gesture handlers.
    val view = LocalView.current
    // The delete repeat job runs in this scope, which is tied to the composition, so the job also
    // stops if the key leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // This is true from touch-down until release or cancellation. It drives the 0.92 scale target
    // and the lower shadow elevation.
    var isPressed by remember { mutableStateOf(false) }
    // The gesture block below outlives recompositions, so it reads these through their latest
    // values.
    val currentOnKeyPress by rememberUpdatedState(onKeyPress)
    val currentOnKeyLongPress by rememberUpdatedState(onKeyLongPress)
    val currentHapticEnabled by rememberUpdatedState(isHapticEnabled)
    val currentHapticStrength by rememberUpdatedState(hapticStrength)
    
    // Animation for scale on press
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.92f else 1.0f,
        label = "keyScale"
    )

    // Every action except NONE and SPACE counts here, so DELETE, SHIFT and ENTER get the special
    // background and bold text.
    val isFunctionKey = key.action != KeyAction.NONE && key.action != KeyAction.SPACE
    
    // Design colors from theme
    val backgroundColor = when {
        // Shift key when active — light indigo wash
        key.action == KeyAction.SHIFT && isShift -> 
            aiAccent.copy(alpha = 0.22f)
        // Special keys (function keys)
        isFunctionKey -> 
            if (isDark) darkSpecialKeyBackground else lightSpecialKeyBackground
        // Regular character keys
        else -> 
            if (isDark) darkKeyBackground else lightKeyBackground
    }
    
    // Shift uses the accent color whether or not it is active; only its background and glyph
    // change with isShift.
    val contentColor = when {
        key.action == KeyAction.SHIFT -> aiAccent // Accent color for Shift
        else -> if (isDark) darkKeyText else lightKeyText
    }

    // Padding comes before scale, shadow and background, so the gap stays outside the drawn key
    // while the whole visible key shrinks on press. pointerInput is keyed on the key, so the
    // gesture block restarts when a different key model is passed.
    Box(
        modifier = modifier
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
            .padding(horizontal = 1.5.dp, vertical = if (key.action == KeyAction.SPACE) 1.5.dp else 2.dp)
            .scale(scale)
            .shadow(
                elevation = if (isPressed) 0.5.dp else 2.dp,
                shape = RoundedCornerShape(8.dp),
                spotColor = if (isDark) darkKeyShadow else lightKeyShadow
            )
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(8.dp)
            )
            .pointerInput(key) {
                // onPress runs at touch-down. After it, either onTap fires on a short release or
                // onLongPress fires after the long-press timeout, and never both for one touch.
                detectTapGestures(
                    onPress = {
                        isPressed = true
                        
                        if (currentHapticEnabled) {
                            // A strength of 2 or more selects the keyboard tap effect, and any
                            // lower value falls back to the virtual-key effect. Only
                            // isHapticEnabled turns haptics off.
                            val feedbackType = if (currentHapticStrength >= 2) 
                                HapticFeedbackConstants.KEYBOARD_TAP 
                            else 
                                HapticFeedbackConstants.VIRTUAL_KEY
                            view.performHapticFeedback(feedbackType)
                        }
                        
                        // Backspace Repeat logic
                        if (key.action == KeyAction.DELETE) {
                            // Delete fires at touch-down rather than on release, so onTap and
                            // onLongPress skip it to avoid a second call.
                            currentOnKeyPress(key)
                            // After a 400 ms hold, the job deletes again every 50 ms plus call
                            // time. Holding for 1 s gives the first call plus about 13 repeats, at
                            // 400, 450 and so on up to 1000 ms.
                            val repeatJob = coroutineScope.launch {
                                delay(400)
                                // Cancelling the job makes isActive false, and it also interrupts
                                // the pending delay, so no extra delete runs after release.
                                while (isActive) {
                                    currentOnKeyPress(key)
                                    // Repeated deletes only buzz at strength 2 or more. A lower
                                    // strength gets no repeat haptic at all, not the weaker
                                    // effect.
                                    if (currentHapticEnabled && currentHapticStrength >= 2) 
                                        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    delay(50)
                                }
                            }
                            // This returns on release or on gesture cancellation. Either way, the
                            // repeat job is cancelled next, so holding stops deleting as soon as
                            // the finger lifts or the gesture is lost.
                            tryAwaitRelease()
                            repeatJob.cancel()
                        } else {
                            // Waiting here keeps isPressed true for the whole touch, so the key
                            // stays shrunk until release.
                            tryAwaitRelease()
                        }
                        
                        isPressed = false
                    },
                    onTap = { 
                        if (key.action != KeyAction.DELETE) {
                            // Non-delete keys fire on release. A touch that turns into a
                            // long-press therefore never also sends a normal press.
                            currentOnKeyPress(key)
                        }
                    },
                    onLongPress = {
                        if (key.action != KeyAction.DELETE) {
                            // The long-press haptic plays even when no long-press callback is
                            // given.
                            if (currentHapticEnabled) 
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            // With a null callback, a long-press ends with only the haptic and no
                            // key event.
                            currentOnKeyLongPress?.invoke(key)
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Space returns early, so neither the main text nor a corner label is drawn for it.
        if (key.action == KeyAction.SPACE) {
            // Space bar: a small inline "space" glyph
            SpaceHint(
                color = if (isDark) aiAccentLight.copy(alpha = 0.45f)
                        else searchBlue.copy(alpha = 0.45f)
            )
            return@Box
        }

        // A non-empty displayLetter overrides primaryText, which lets the caller pass the shifted
        // or cased form of the letter.
        val displayText = when (key.action) {
            KeyAction.DELETE -> "⌫"
            KeyAction.SHIFT -> if (isShift) "⇪" else "⇧"
            KeyAction.ENTER -> "↵"
            KeyAction.SPACE -> " "
            else -> if (displayLetter.isEmpty()) key.primaryText else displayLetter
        }

        Text(
            text = displayText,
            color = contentColor,
            fontSize = when (key.action) {
                // Shift, Enter and the layout-switch keys use fixed sizes that ignore the fontSize
                // parameter.
                KeyAction.SHIFT -> 25.sp
                KeyAction.ENTER -> 28.sp
                KeyAction.SWITCH_TO_SYMBOLS,
                KeyAction.SWITCH_TO_LETTERS -> 16.sp
                else -> fontSize
            },
            fontWeight = if (isFunctionKey || (key.action == KeyAction.SHIFT && isShift)) 
                FontWeight.Bold else FontWeight.Normal
        )

        // Letter-case variant label (ё), or the language-settings corner label
        val secondary = when {
            // The trailing variation selector asks for text presentation, so the gear takes the
            // text color instead of rendering as a colored emoji.
            key.action == KeyAction.SWITCH_LANGUAGE -> "⚙\uFE0E"
            key.action == KeyAction.SPACE -> null
            // A Cyrillic е key with no secondary text gets an ё hint in the same case. For
            // example, a displayLetter of "Е" gives "Ё".
            key.primaryText.equals("е", ignoreCase = true) && key.secondaryText.isNullOrEmpty() -> {
                // Case follows the displayed letter
                if (displayLetter.firstOrNull()?.isUpperCase() == true) "Ё" else "ё"
            }
            !key.secondaryText.isNullOrEmpty() -> {
                // Case follows the first character of displayLetter. An empty displayLetter leaves
                // secondaryText exactly as stored.
                if (displayLetter.firstOrNull()?.isUpperCase() == true) {
                    key.secondaryText.uppercase()
                } else {
                    key.secondaryText
                }
            }
            else -> null
        }
        // The language key's label sits bottom-right at 13 sp and 0.9 alpha. Other hints sit
        // top-right, smaller and at half alpha, so they read as secondary.
        if (secondary != null) {
            val isLangCorner = key.action == KeyAction.SWITCH_LANGUAGE
            Text(
                text = secondary,
                modifier = Modifier
                    .align(if (isLangCorner) Alignment.BottomEnd else Alignment.TopEnd)
                    .padding(
                        end = if (isLangCorner) 1.dp else 2.dp,
                        top = if (isLangCorner) 0.dp else 1.dp
                    ),
                color = if (isLangCorner) contentColor.copy(alpha = 0.9f) else contentColor.copy(alpha = 0.5f),
                fontSize = if (isLangCorner) 13.sp else 10.sp
            )
        }
    }
}

/** Small inline "space" glyph used on the space bar. */
@Composable
private fun SpaceHint(color: Color) {
    // Draws on a fixed 22 dp canvas whatever the key size.
    androidx.compose.foundation.Canvas(modifier = Modifier.size(22.dp)) {
        // The ring radius is 40% of the shorter side, so it is 8.8 dp on the 22 dp canvas.
        val r = size.minDimension * 0.4f
        val c = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f)
        val stroke = 1.4.dp.toPx()
        // outer ring
        drawCircle(color = color, radius = r, center = c, style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke))
        // two eyes
        val eye = 1.5.dp.toPx()
        // Each eye sits 0.36·r from the center horizontally and 0.22·r above it, which is about
        // 3.2 dp across and 1.9 dp up when r is 8.8 dp.
        drawCircle(color = color, radius = eye, center = androidx.compose.ui.geometry.Offset(c.x - r * 0.36f, c.y - r * 0.22f))
        // The arc below starts at 30° and sweeps 120° clockwise from the 3 o'clock direction, so
        // it covers only the lower part of its oval and forms a smile.
        drawCircle(color = color, radius = eye, center = androidx.compose.ui.geometry.Offset(c.x + r * 0.36f, c.y - r * 0.22f))
        // smile
        drawArc(
            color = color,
            startAngle = 30f, sweepAngle = 120f, useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(c.x - r * 0.55f, c.y - r * 0.2f),
            size = androidx.compose.ui.geometry.Size(r * 1.1f, r * 0.9f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        )
    }
}
