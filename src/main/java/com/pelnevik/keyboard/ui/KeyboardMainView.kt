/*
 * Draws the whole keyboard panel in Compose from parameters alone: layout, shift state, text
 * snippets, suggestions and the open sheet all come from the caller, and every tap, swipe or pick
 * goes back out through a callback. The main column stacks a fixed-height top strip, the
 * incoming-sources strip and the key grid with a swipe trail drawn over it. The key area passes
 * its measured pixel size, together with the same rows used for drawing, to
 * SwipeGeometry.buildKeys and hands the result to onSwipeKeys. The swipeInput modifier and
 * SwipeTrailOverlay share one remembered trail state, and a modal action sheet slides over
 * everything while activeSheet is not None.
 */
package com.pelnevik.keyboard.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.data.CustomStyle
import com.pelnevik.keyboard.model.KeyAction
import com.pelnevik.keyboard.model.KeyModel
import com.pelnevik.keyboard.model.KeyboardLayoutProvider
import com.pelnevik.keyboard.model.KeyboardLayoutType
import com.pelnevik.keyboard.model.ShiftState
import com.pelnevik.keyboard.model.SourceSelection
import com.pelnevik.keyboard.network.PlaceOption
import com.pelnevik.keyboard.swipe.SwipeGeometry
import com.pelnevik.keyboard.swipe.SwipeGestureController
import com.pelnevik.keyboard.swipe.swipeInput
import com.pelnevik.keyboard.swipe.SwipeKey
import com.pelnevik.keyboard.swipe.SwipeTrailState
import com.pelnevik.keyboard.ui.components.KeyButton
import com.pelnevik.keyboard.ui.components.KeyboardActionSheet
import com.pelnevik.keyboard.ui.components.ModalSheetType
import com.pelnevik.keyboard.ui.components.ActionChip
import com.pelnevik.keyboard.ui.components.IncomingSourcesStrip
import com.pelnevik.keyboard.ui.components.SmartActionRibbon
import com.pelnevik.keyboard.ui.components.SuggestionStrip
import com.pelnevik.keyboard.ui.components.SwipeTrailOverlay
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.aiAccentLight
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.lightBackground
import com.pelnevik.keyboard.ui.theme.searchBlue

/**
 * Height of every key row. Because onGloballyPositioned comes after the padding, the size it
 * reports excludes that padding, so with four rows the height given to buildKeys would be 4 × 42 =
 * 168.dp.
 */
private val KEY_ROW_HEIGHT = 42.dp

/**
 * Stateless composable: it never changes its own inputs, so selection, shift or the open sheet
 * change only when the caller passes new values. Swipe, places, template, long-press and
 * symbol-variant parameters default to null or no-ops, so callers can leave them out. isDark
 * defaults to the system theme, read during composition.
 */
@Composable
fun KeyboardMainView(
    layoutType: KeyboardLayoutType,
    shiftState: ShiftState,
    clipboardSnippet: String?,
    inputSnippet: String? = null,
    suggestions: List<String> = emptyList(),
    onSuggestionPick: (String) -> Unit = {},
    incomingReplies: List<String> = emptyList(),
    selection: SourceSelection? = null,
    isLoadingAi: Boolean,
    isRecordingVoice: Boolean,
    activeSheet: ModalSheetType,
    onKeyPress: (KeyModel) -> Unit,
    onKeyLongPress: ((KeyModel) -> Unit)? = null,
    onFixSpelling: () -> Unit,
    onVoiceToggle: () -> Unit,
    onOpenTranslateSheet: () -> Unit,
    onOpenToneSheet: () -> Unit,
    onWebSearch: () -> Unit,
    onPlacesClick: () -> Unit = {},
    onSmartReply: () -> Unit,
    onSelectSource: (SourceSelection) -> Unit,
    onEmojiSelected: (String) -> Unit,
    onTemplateClick: () -> Unit = {},
    controller: SwipeGestureController? = null,
    onSwipeKeys: ((List<SwipeKey>) -> Unit)? = null,
    onSwipeWords: ((List<String>) -> Unit)? = null,
    onCloseSheet: () -> Unit,
    onToneSelected: (String) -> Unit,
    onLanguageSelected: (String) -> Unit,
    onReplySelected: (String) -> Unit,
    onPlaceSelected: (PlaceOption) -> Unit = {},
    isHapticEnabled: Boolean = true,
    hapticStrength: Int = 2,
    modifier: Modifier = Modifier,
    isDark: Boolean = isSystemInDarkTheme(),
    customStyles: List<CustomStyle> = emptyList(),
    toneUsage: Map<String, Int> = emptyMap(),
    languageUsage: Map<String, Int> = emptyMap(),
    symbolVariants: List<String> = emptyList(),
    onSymbolVariant: (String) -> Unit = {}
) {
    // Keyed on layoutType, so the rows are rebuilt only when the layout changes and not on every
    // recomposition caused by shift, suggestions or sheet changes. The same list drives both the
    // drawn grid and the swipe geometry, which keeps the two in step.
    val rows = remember(layoutType) { KeyboardLayoutProvider.layoutFor(layoutType) }
    // Состояние следа свайпа; создаётся один раз на view.
    val trailState = remember { SwipeTrailState() }
    // The trail colour follows the theme at 45% opacity, so the keys stay visible under the trail.
    val trailColor = (if (isDark) aiAccentLight else searchBlue).copy(alpha = 0.45f)


    // The outer Box layers its children: the sheet is declared after the column, so it is drawn on
    // top of the keys rather than pushing them down.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isDark) darkBackground else lightBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Children appear top to bottom in declaration order: top strip, sources strip, 2.dp gap,
        // key area, 6.dp gap.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Полоса над клавишами фиксированной высоты 48.dp.
            Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.CenterStart) {
                // Когда есть варианты символа (долгое нажатие), показываем их кнопками вместо
                // ленты действий; иначе — подсказки с кнопкой «Шаблон» или ленту действий.
                if (symbolVariants.isNotEmpty()) {
                    // The number of variants is unbounded, so the row scrolls horizontally inside
                    // the fixed 48.dp strip. The remembered scroll position starts at 0.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState(0)),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each button sends its own string to onSymbolVariant. The strip stays in
                        // variant mode for as long as the caller keeps symbolVariants non-empty.
                        symbolVariants.forEach { variant ->
                            TextButton(onClick = { onSymbolVariant(variant) }) {
                                // Variants use 20.sp, slightly smaller than the 22–23.sp key
                                // labels.
                                Text(variant, fontSize = 20.sp)
                            }
                        }
                    }
                } else if (selection == null) {
                    // Подсказки и кнопка «Шаблон» в одном ряду на всю ширину.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With weight(1f), the suggestions take only the width left after the chip
                        // and spacer are measured, so a long suggestion list cannot push the
                        // template chip out of the row.
                        SuggestionStrip(
                            suggestions = suggestions,
                            onSuggestion = onSuggestionPick,
                            isDark = isDark,
                            modifier = Modifier.weight(1f)
                        )
                        // The chip uses the shared UiStrings.template label and the aiAccent
                        // colour whatever the theme; only its inner styling gets isDark.
                        ActionChip(
                            icon = "📄",
                            label = UiStrings.template,
                            color = aiAccent,
                            onClick = onTemplateClick,
                            isDark = isDark
                        )
                        // Trailing gap that keeps the chip off the right edge of the strip.
                        Spacer(Modifier.width(8.dp))
                    }
                } else {
                    // The ribbon appears only when there are no symbol variants and a source is
                    // selected.
                    SmartActionRibbon(
                        busy = isLoadingAi,
                        onFixSpelling = onFixSpelling,
                        onTranslateClick = onOpenTranslateSheet,
                        onToneClick = onOpenToneSheet,
                        onTemplateClick = onTemplateClick,
                        onWebSearch = onWebSearch,
                        onPlacesClick = onPlacesClick,
                        onSmartReply = onSmartReply,
                        isDark = isDark
                    )
                }
            }

            // Picking a source calls onSelectSource; the top strip switches between suggestions
            // and the ribbon only when the caller passes the resulting selection back in.
            IncomingSourcesStrip(
                clipboard = clipboardSnippet,
                input = inputSnippet,
                messages = incomingReplies,
                selection = selection,
                isRecording = isRecordingVoice,
                onSelect = onSelectSource,
                onVoiceClick = onVoiceToggle,
                isDark = isDark,
            )

            // Small gap between the sources strip and the key area.
            Spacer(modifier = Modifier.height(2.dp))

            // Область клавиш: жесты свайпа обрабатывает swipeInput.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 2.dp)
                    .onGloballyPositioned { coords ->
                        onSwipeKeys?.invoke(SwipeGeometry.buildKeys(rows, coords.size.width.toFloat(), coords.size.height.toFloat()))
                    }
                    .swipeInput(
                        controller = controller,
                        onDecoded = onSwipeWords,
                        trail = trailState,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Keys and the trail overlay share this Box, so the overlay's matchParentSize
                // covers exactly the area whose size was reported for swipe geometry.
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Within a row, each key's width is its weight divided by the row's total
                    // weight: for example, weights 1, 1 and 2 in a 400.dp row give 100, 100 and
                    // 200.dp.
                    rows.forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth().height(KEY_ROW_HEIGHT),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the label shown changes with shift. The KeyModel passed to
                            // onKeyPress is the unchanged model, so any casing of the typed text
                            // depends on the handler.
                            row.forEach { key ->
                                val displayLabel = if (shiftState != ShiftState.OFF && key.primaryText.length == 1) {
                                    // A one-character label such as "a" becomes "A" under SHIFT or
                                    // CAPS_LOCK. Kotlin's uppercase() ignores the device locale.
                                    key.primaryText.uppercase()
                                } else {
                                    // Labels longer than one character, and every label while
                                    // shift is OFF, are shown as defined in the layout.
                                    key.primaryText
                                }

                                // isShift is true only for CAPS_LOCK, although the label is
                                // uppercased for any shift state other than OFF. KeyButton draws
                                // a key's corner hint itself. Russian letters get 23.sp and every
                                // other layout gets 22.sp.
                                KeyButton(
                                    key = key,
                                    displayLetter = displayLabel,
                                    onKeyPress = onKeyPress,
                                    onKeyLongPress = onKeyLongPress,
                                    isHapticEnabled = isHapticEnabled,
                                    hapticStrength = hapticStrength,
                                    modifier = Modifier.weight(key.weight),
                                    isDark = isDark,
                                    fontSize = if (layoutType == KeyboardLayoutType.RU) 23.sp else 22.sp,
                                    isShift = shiftState == ShiftState.CAPS_LOCK,
                                )
                            }
                        }
                    }
                }

                // Визуальный след свайпа: рисуется поверх клавиш.
                SwipeTrailOverlay(
                    state = trailState,
                    color = trailColor,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // Bottom margin below the last key row.
            Spacer(modifier = Modifier.height(6.dp))
        }

        // Модальные листы выезжают снизу и уезжают вниз.
        AnimatedVisibility(
            visible = activeSheet !is ModalSheetType.None,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            // AnimatedVisibility keeps this content composed while it slides out, so during the
            // exit this sheet is recomposed with activeSheet already None. Both the enter and the
            // exit offset equal the sheet's full height, so it moves completely off the bottom
            // edge.
            KeyboardActionSheet(
                activeSheet = activeSheet,
                onClose = onCloseSheet,
                onToneSelected = onToneSelected,
                onLanguageSelected = onLanguageSelected,
                onReplySelected = onReplySelected,
                onEmojiSelected = onEmojiSelected,
                onPlaceSelected = onPlaceSelected,
                isDark = isDark,
                customStyles = customStyles,
                toneUsage = toneUsage,
                languageUsage = languageUsage
            )
        }
    }
}
