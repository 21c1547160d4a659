/*
 * Builds the Compose cards of the keyboard's settings screen: theme choice, feature toggles,
 * collapsible sections, language dictionaries, haptic strength, tariff, templates, and AI style
 * and search options. Most cards take a SettingsUiState and a SettingsManager and write each user
 * change to both: the state so the controls recompose, and the manager so the value is stored.
 * Dictionary handling runs through LanguagesCard, which keeps the installed-language set and the
 * busy language in remembered MutableStates. It hands them to languagesCardDownload and
 * languagesCardRemove, which call ApiClient, LanguagePackStore and LanguagePacks and then re-read
 * the installed set from disk. ToggleRow and DictionaryRow are shared rows, and ToggleRow is
 * controlled, so callers must feed each new value back through checked.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.data.IncomingContextRepository
import com.pelnevik.keyboard.data.LanguagePackStore
import com.pelnevik.keyboard.data.LanguagePacks
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText
import com.pelnevik.keyboard.ui.theme.successGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Compose-карточки настроек. Параметр `isDark` выбирает между
 * `darkKeyBackground`/`lightKeyBackground` и `darkKeyText`/`lightKeyText`.
 */

// Языки, словари которых поставляются вместе с приложением и не скачиваются.
internal val BUNDLED_DICTIONARY_LANGUAGES = setOf("ru", "en")

/**
 * Shows three mode buttons and highlights the one whose key equals themeMode. A click only calls
 * onThemeModeChange with that key and the card keeps no copy, so the highlight moves only when the
 * caller passes the new mode back in. A themeMode other than "system", "light" or "dark" leaves no
 * button highlighted.
 */
@Composable
fun ThemeCard(
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
    isDark: Boolean
) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // The first element of each pair is the key sent to the callback and compared with themeMode;
    // the second is the visible label.
    val options = listOf(
        "system" to UiStrings.themeSystem,
        "light" to UiStrings.themeLight,
        "dark" to UiStrings.themeDark
    )

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                UiStrings.themeTitle,
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on each button splits the row into three equal widths, and the
                // two-line limit with ellipsis keeps a long label from stretching its button.
                options.forEach { (mode, label) ->
                    TextButton(
                        onClick = { onThemeModeChange(mode) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) {
                        Text(
                            label,
                            color = if (themeMode == mode) aiAccent else if (isDark) darkKeyText else lightKeyText,
                            fontSize = 11.sp,
                            fontWeight = if (themeMode == mode) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            Text(
                UiStrings.themeHint,
                color = textColor.copy(alpha = 0.55f),
                fontSize = 10.sp
            )
        }
    }
}
/**
 * Each row's checked value comes from the shared state, and each handler writes the state first
 * and then the matching SettingsManager property. Without the state write the Switch would stay
 * where it was, because it does not hold its own position. Without the manager write the change
 * would not be stored.
 */
@Composable
fun TogglesCard(
    state: SettingsUiState,
    settingsManager: SettingsManager,
    isDark: Boolean
) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ToggleRow(
                UiStrings.hapticsLabel,
                state.hapticEnabled,
                textColor
            ) {
                state.hapticEnabled = it
                settingsManager.isHapticEnabled = it
            }
            ToggleRow(
                UiStrings.autoEmoji,
                state.autoEmoji,
                textColor
            ) {
                state.autoEmoji = it
                settingsManager.isAutoEmojiEnabled = it
            }
            ToggleRow(
                UiStrings.swipeTyping,
                state.swipeTyping,
                textColor
            ) {
                state.swipeTyping = it
                settingsManager.isSwipeTypingEnabled = it
            }
            // After resetToggles the button re-reads all five flags from the manager into state.
            // This includes autocorrect and message capture, whose rows sit below the button, so
            // every switch on the card shows the values the reset left.
            TextButton(
                onClick = {
                    settingsManager.resetToggles()
                    state.hapticEnabled = settingsManager.isHapticEnabled
                    state.autoEmoji = settingsManager.isAutoEmojiEnabled
                    state.swipeTyping = settingsManager.isSwipeTypingEnabled
                    state.messageCapture = settingsManager.isMessageCaptureEnabled
                    state.autocorrect = settingsManager.isAutocorrectEnabled
                },
                modifier = Modifier.align(Alignment.End)
            ) { Text(UiStrings.resetSection) }
            ToggleRow(
                UiStrings.autocorrect,
                state.autocorrect,
                textColor,
                subtitle = UiStrings.autocorrectHint
            ) {
                state.autocorrect = it
                settingsManager.isAutocorrectEnabled = it
            }
            ToggleRow(
                UiStrings.messageCapture,
                state.messageCapture,
                textColor,
                subtitle = UiStrings.messageCaptureHint
            ) {
                state.messageCapture = it
                settingsManager.isMessageCaptureEnabled = it
                // Only switching capture off clears IncomingContextRepository; switching it on
                // leaves the repository as it is.
                if (!it) IncomingContextRepository.clear()
            }
        }
    }
}

/**
 * Renders a clickable header with a title, an optional summary and an arrow, and shows content
 * below it only while expanded. The open state is stored per key through SettingsManager, and
 * defaultOpen is passed to isSectionExpanded together with that key. The reset button exists only
 * when onReset is given, and it sits inside the animated area, so it hides together with the
 * content.
 */
@Composable
fun CollapsibleSection(
    key: String,
    title: String,
    summary: String? = null,
    settingsManager: SettingsManager,
    isDark: Boolean,
    defaultOpen: Boolean = false,
    onReset: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val textColor = if (isDark) darkKeyText else lightKeyText
    // The expanded flag is read from settings only when the section first enters composition. If
    // the key changes later, remember keeps the old value, because it has no key.
    var expanded by remember { mutableStateOf(settingsManager.isSectionExpanded(key, defaultOpen)) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The flag is flipped before it is stored, so the stored value is the new one.
                    // For example, a closed section (false) becomes true on click, and true is
                    // written for its key.
                    expanded = !expanded
                    settingsManager.setSectionExpanded(key, expanded)
                }
                .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = aiAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Null or blank summaries are hidden here. ToggleRow only checks for null, so it
                // still renders a blank subtitle.
                if (!summary.isNullOrBlank()) {
                    Text(
                        summary,
                        color = textColor.copy(alpha = 0.6f),
                        fontSize = 11.sp
                    )
                }
            }
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                tint = aiAccent
            )
        }
        // AnimatedVisibility animates the content in and out and removes it from composition once
        // it has fully collapsed, so content is not composed while the section stays closed.
        AnimatedVisibility(visible = expanded) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
                if (onReset != null) {
                    TextButton(
                        onClick = onReset,
                        modifier = Modifier.align(Alignment.End)
                    ) { Text(UiStrings.resetSection) }
                }
            }
        }
    }
}

/**
 * Keeps the installed-language set and the language being downloaded as remembered MutableStates.
 * It passes them to LanguagesCardContent along with the context and a coroutine scope bound to
 * this composition. The download and remove helpers write these states, which is how the card
 * learns about changes.
 */
@Composable
fun LanguagesCard(state: SettingsUiState, settingsManager: SettingsManager, isDark: Boolean) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    val context = LocalContext.current
    // rememberCoroutineScope is cancelled when the card leaves composition, so a download started
    // here is cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    // Read from filesDir once, when the card first composes. After that the set changes only
    // through languagesCardDownload and languagesCardRemove.
    val installed = remember { mutableStateOf(LanguagePackStore.installed(context.filesDir)) }
    // Null means no download is marked; otherwise it holds the single language currently shown as
    // busy.
    val busyLanguage = remember { mutableStateOf<String?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        // Every layout gets an enable switch; languages without a bundled dictionary also get a
        // dictionary row.
        LanguagesCardContent(textColor, state, settingsManager, coroutineScope, context, installed, busyLanguage)
    }
}

// Скачивает словарь языка (с учётом сохранённого ETag) и обновляет список установленных.
internal fun languagesCardDownload(
    coroutineScope: CoroutineScope,
    busyLanguage: MutableState<String?>,
    context: Context,
    installed: MutableState<Set<String>>,
    language: String
) {
    // Marked busy before the coroutine starts, so the row shows its loading text at once.
    busyLanguage.value = language
    coroutineScope.launch {
        // The stored ETag goes with the request so the server can report that the pack is
        // unchanged. readEtag gets the same filesDir and language that save later writes to.
        val etag = LanguagePackStore.readEtag(context.filesDir, language)
        val result = ApiClient.downloadLanguagePack(language, etag)
        // Cleared before the result is examined, so the busy mark ends on success and on failure
        // alike.
        busyLanguage.value = null
        result.fold(
            onSuccess = { pack ->
                if (pack.notModified) {
                    Toast.makeText(context, UiStrings.dictionaryUpToDate, Toast.LENGTH_SHORT).show()
                } else if (LanguagePackStore.save(context.filesDir, language, pack.text, pack.etag)) {
                    LanguagePacks.forget(language)
                    // The set is rebuilt from LanguagePackStore.installed rather than by adding
                    // the language to the old set, so it reflects what is found on disk and not
                    // what the card assumed.
                    installed.value = LanguagePackStore.installed(context.filesDir)
                    Toast.makeText(context, UiStrings.dictionaryDownloaded, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, UiStrings.dictionaryFailed, Toast.LENGTH_LONG).show()
                }
            },
            onFailure = {
                Toast.makeText(context, UiStrings.dictionaryFailed, Toast.LENGTH_LONG).show()
            }
        )
    }
}

/**
 * Deletes the pack and calls LanguagePacks.forget for it, as a successful download does, then
 * rebuilds the installed set from filesDir. Unlike the download helper, it runs directly on the
 * calling thread with no coroutine.
 */
internal fun languagesCardRemove(context: Context, installed: MutableState<Set<String>>, language: String) {
    LanguagePackStore.delete(context.filesDir, language)
    LanguagePacks.forget(language)
    installed.value = LanguagePackStore.installed(context.filesDir)
    Toast.makeText(context, UiStrings.dictionaryRemoved, Toast.LENGTH_SHORT).show()
}

/**
 * The status text follows a fixed priority: busy wins over installed, which wins over missing. An
 * installed pack offers Update and Remove, and a missing one offers Download. Every button is
 * disabled while busy, so no second action can start on this row. onDownload and onUpdate are
 * separate callbacks, so the caller decides what each one does.
 */
@Composable
internal fun DictionaryRow(
    installed: Boolean,
    busy: Boolean,
    textColor: Color,
    onDownload: () -> Unit,
    onUpdate: () -> Unit,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (busy) UiStrings.dictionaryLoading
            else if (installed) UiStrings.dictionaryInstalled
            else UiStrings.dictionaryMissing,
            modifier = Modifier.weight(1f),
            color = textColor.copy(alpha = 0.6f),
            fontSize = 11.sp
        )
        if (installed) {
            TextButton(onClick = onUpdate, enabled = !busy) { Text(UiStrings.dictionaryUpdate) }
            TextButton(onClick = onRemove, enabled = !busy) { Text(UiStrings.dictionaryRemove) }
        } else {
            TextButton(onClick = onDownload, enabled = !busy) { Text(UiStrings.dictionaryDownload) }
        }
    }
}

/**
 * A controlled row: the Switch shows checked and reports taps through onChange, but it does not
 * move by itself, so onChange must change the value passed back as checked. The label column takes
 * the remaining width, and the 8 dp spacer keeps long text off the switch.
 */
@Composable
internal fun ToggleRow(
    label: String,
    checked: Boolean,
    textColor: Color,
    subtitle: String? = null,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = textColor, fontSize = 14.sp)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = textColor.copy(alpha = 0.6f),
                    fontSize = 11.sp
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Edits haptic strength with a slider over 1..3, where steps = 1 adds one stop between the ends,
 * giving the positions 1, 2 and 3. The slider's float lives in local remembered state, seeded once
 * from settingsManager.hapticStrength, while the stored value is an Int.
 */
@Composable
fun HapticsCard(state: SettingsUiState, settingsManager: SettingsManager, isDark: Boolean) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    val context = LocalContext.current
    // Looked up once for the card's time in composition. as? yields null instead of throwing when
    // the service is not a Vibrator, and the vibrate call below is then skipped.
    val vibrator = remember {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    var strength by remember { mutableStateOf(settingsManager.hapticStrength.toFloat()) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                UiStrings.hapticsStrength,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Slider(
                value = strength,
                onValueChange = { value ->
                    strength = value
                    val nextStrength = value.toInt()
                    if (nextStrength != settingsManager.hapticStrength) {
                        // toInt truncates, so any float from 2.0 up to just below 3.0 counts as 2.
                        // The manager is written and a preview plays only when that integer
                        // differs from the stored one, so dragging within one level neither stores
                        // nor vibrates again.
                        settingsManager.hapticStrength = nextStrength
                        // Level 1 maps to amplitude 60, level 2 to 140, and level 3 or any other
                        // value to 255, the top of the one-shot range.
                        val amplitude = when (nextStrength) {
                            1 -> 60
                            2 -> 140
                            else -> 255
                        }
                        // A 35 ms one-shot preview. coerceAtLeast(1) keeps the amplitude at 1 or
                        // more, because createOneShot rejects 0 as an amplitude.
                        vibrator?.vibrate(
                            VibrationEffect.createOneShot(
                                35,
                                amplitude.coerceAtLeast(1)
                            )
                        )
                    }
                },
                valueRange = 1f..3f,
                steps = 1
            )
        }
    }
}

/**
 * isPro is true only for the exact string "pro", and any other tier shows as Start. The header
 * action depends on role: the owner gets a tier-switch button that is disabled while isBusy, a
 * non-owner on Start gets a Go Pro button, and a non-owner on Pro sees the active-unlimited text.
 * The subscription link at the bottom is shown in every case.
 */
@Composable
fun TariffCard(settingsManager: SettingsManager, isDark: Boolean, tier: String, isOwner: Boolean, isBusy: Boolean, onToggleTier: (String) -> Unit, onOpenSubscription: () -> Unit) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    val isPro = tier == "pro"
    // Read from settingsManager on each composition, not taken from a parameter or from the shared
    // state.
    val proUntil = settingsManager.proUntil

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        UiStrings.tariffCurrent,
                        color = textColor.copy(alpha = 0.6f),
                        fontSize = 12.sp
                    )
                    Text(
                        if (isPro) UiStrings.tariffPro else UiStrings.tariffStart,
                        color = if (isPro) aiAccent else successGreen,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The end date appears only for Pro with a non-blank value. take(10) keeps at
                    // most its first ten characters, and a shorter string is shown whole.
                    if (isPro && proUntil.isNotBlank()) {
                        Text(
                            UiStrings.subscriptionUntil(proUntil.take(10)),
                            color = textColor.copy(alpha = 0.6f),
                            fontSize = 11.sp
                        )
                    }
                }

                // Владельцу — переключатель тарифа.
                if (isOwner) {
                    Button(
                        onClick = { onToggleTier(if (isPro) "start" else "pro") },
                        enabled = !isBusy,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isPro) successGreen else aiAccent
                        )
                    ) {
                        TariffCardLabel(isPro)
                    }
                } else if (!isPro) {
                    Button(
                        onClick = onOpenSubscription,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = aiAccent)
                    ) { Text(UiStrings.goPro) }
                } else {
                    Text(
                        UiStrings.activeUnlimited,
                        color = successGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            HorizontalDivider(color = textColor.copy(alpha = 0.1f))

            Text(
                if (isPro) UiStrings.proBenefits else UiStrings.startBenefits,
                color = textColor.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
            Text(
                UiStrings.subscriptionHint,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 11.sp
            )

            // Владельцу показываем device_id.
            if (isOwner) {
                // Shown only to the owner, in small faint text limited to two lines.
                Text(
                    UiStrings.deviceIdLabel + ": " + settingsManager.deviceId,
                    color = textColor.copy(alpha = 0.45f),
                    fontSize = 9.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Available to owners and non-owners at any tier, unlike the Go Pro button above.
                TextButton(onClick = onOpenSubscription) {
                    Text(UiStrings.subscriptionTitle)
                }
            }
        }
    }
}

/**
 * Shows a title and a hint, and starts TemplatesActivity with an explicit intent built from the
 * composition's context.
 */
@Composable
fun TemplatesCard(isDark: Boolean) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    val context = LocalContext.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    UiStrings.templatesTitle,
                    color = textColor,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(context, TemplatesActivity::class.java)
                        )
                    }
                ) { Text(UiStrings.templatesOpen) }
            }
            Text(
                UiStrings.templatesHint,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Offers a link to CustomStylesActivity and a row of search-engine buttons. Each click writes the
 * chosen engine id to both the shared state and settingsManager.
 */
@Composable
fun AiToneCard(state: SettingsUiState, settingsManager: SettingsManager, isDark: Boolean) {
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    val context = LocalContext.current
    // The engine comes from the shared state, so a section reset that re-reads it moves the
    // highlight too. The state and the stored value are updated together on every click.

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    UiStrings.myStyles,
                    color = textColor,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(context, CustomStylesActivity::class.java)
                        )
                    }
                ) { Text(UiStrings.openStyles) }
            }

            Text(
                UiStrings.searchEngineLabel,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The label is only for display. The second element is what gets stored in
                // searchEngine. If the stored value matches none of these, no button is
                // highlighted.
                listOf(
                    "Яндекс" to "yandex",
                    "Google" to "google",
                    "DuckDuckGo" to "duckduckgo"
                ).forEach { (label, value) ->
                    val isSelected = state.searchEngine == value
                    // The selected engine is filled with aiAccent and white text. The others take
                    // the card background and textColor, so only the highlight stands out from the
                    // card.
                    Button(
                        onClick = {
                            state.searchEngine = value
                            settingsManager.searchEngine = value
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isSelected) {
                                aiAccent
                            } else {
                                cardBg
                            }
                        )
                    ) {
                        Text(
                            label,
                            color = if (isSelected) Color.White else textColor,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
