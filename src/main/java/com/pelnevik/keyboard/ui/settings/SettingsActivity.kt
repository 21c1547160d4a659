/*
 * Runs the settings screen and, on first launch, a two-step onboarding dialog drawn over it. The
 * onboarding step is Compose snapshot state, so changes from dialog callbacks or the permission
 * result recompose the content and advance or hide the dialog. Step 0 asks for microphone access,
 * step 1 opens the system accessibility settings, and step 2 means onboarding is finished. The
 * theme mode is read once from SettingsManager into remembered state and written back whenever the
 * user changes it.
 */
package com.pelnevik.keyboard.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.model.LanguageLayouts
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.network.ApiException
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.ApplySystemBars
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightBackground
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText
import com.pelnevik.keyboard.ui.theme.recordingRed
import kotlinx.coroutines.launch

class SettingsActivity : ComponentActivity() {

    private lateinit var settingsManager: SettingsManager

    // Onboarding step; values below 2 show the onboarding dialog, 2 means done
    private var onboardingStep by mutableStateOf(2)

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val requestAudioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                Toast.makeText(this, UiStrings.micGranted, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, UiStrings.micDenied, Toast.LENGTH_LONG).show()
            }
            // The step advances whether or not permission was granted. The guard leaves any other
            // step untouched if a result arrives late.
            if (onboardingStep == 0) onboardingStep = 1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be created before the onboarding flag is read and before setContent uses it.
        settingsManager = SettingsManager(this)

        // Auto-start onboarding if first time
        if (!settingsManager.isOnboardingShown) {
            onboardingStep = 0
        } else {
            onboardingStep = 2
        }

        setContent {
            // On recreation this is read again from SettingsManager, which holds the last choice
            // because onThemeModeChange persists it.
            var currentThemeMode by remember { mutableStateOf(settingsManager.themeMode) }
            
            // Any stored value other than "dark" or "light" follows the system setting.
            val isDark = when (currentThemeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            
            ApplySystemBars(isDark)

            // The settings screen below is always composed, and the dialog overlays it only for
            // steps 0 and 1.
            if (onboardingStep < 2) {
                OnboardingStepDialog(
                    step = onboardingStep,
                    onGrantMic = {
                        if (ContextCompat.checkSelfPermission(this@SettingsActivity, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                            requestAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            // When permission is already granted, no request is launched and the
                            // dialog goes straight to step 1.
                            onboardingStep = 1
                        }
                    },
                    onOpenAccessibility = {
                        // Mark guide as done
                        settingsManager.isOnboardingShown = true
                        onboardingStep = 2
                        // Directly open accessibility settings
                        startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    },
                    onNext = {
                        onboardingStep++
                    },
                    onFinish = {
                        settingsManager.isOnboardingShown = true
                        onboardingStep = 2
                    }
                )
            }

            // Theme changes update the local state first so the screen recolors at once, then
            // persist the mode.
            AiKeySettingsScreen(
                settingsManager = settingsManager,
                isDark = isDark,
                themeMode = currentThemeMode,
                onThemeModeChange = { mode ->
                    currentThemeMode = mode
                    settingsManager.themeMode = mode
                }
            )
        }
    }
}

/*
 * Builds the Compose settings screen: a top bar with the plan badge, an owner-only plan and
 * connection block, warnings when the keyboard or accessibility service is off, and collapsible
 * sections for toggles, languages, API, haptics, AI and templates. The plan shown comes from two
 * sources: a cached tier read from SettingsManager and a server tier fetched with
 * ApiClient.checkStatus, and the server value wins when present. ApiClient is set up through
 * shared fields, so every status call first copies the server address, key and device id into it.
 * A single SettingsUiState draft is shared by the child blocks for the screen's lifetime. A
 * lifecycle observer re-reads the keyboard and accessibility flags on every resume, and a failed
 * plan check or a reset puts a message into state that an AlertDialog shows.
 */
/**
 * themeMode and onThemeModeChange are passed straight to ThemeCard, and the screen keeps no copy,
 * so the caller owns the theme state and must recompose with the new mode for the change to show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiKeySettingsScreen(
    settingsManager: SettingsManager,
    isDark: Boolean,
    themeMode: String = "system",
    onThemeModeChange: (String) -> Unit = {}
) {
    // The same context is used to query system services, as the lifecycle owner for the resume
    // observer, and to start system settings activities.
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Тариф из локального кэша.
    var tier by remember { mutableStateOf(settingsManager.userTier) }
    // Non-null means the warning dialog at the bottom is shown. A failed check or a reset sets it,
    // and either way of closing the dialog clears it.
    var tierMessage by remember { mutableStateOf<String?>(null) }
    // Тариф с сервера (перекрывает кэш). При открытии экрана запрашивается статус,
    // чтобы подписка показывалась актуально, а не со старого кэша.
    var serverTier by remember { mutableStateOf<String?>(null) }
    // Корутина для действий в блоке тарифа.
    val scope = rememberCoroutineScope()
    // Единый «черновик» настроек: жив, пока открыт экран настроек.
    val ui = remember { SettingsUiState(settingsManager) }

    // Состояние системы: включена ли клавиатура и спец-возможности. Флаги берём из системы,
    // обновляем при каждом возврате в приложение (ON_RESUME) — после похода в системные
    // настройки пользователь видит актуальное состояние, а не зависший красный баннер.
    var keyboardEnabled by remember { mutableStateOf(isKeyboardEnabled(context)) }
    // Both flags are read once during the first composition and then kept by remember. After that,
    // only the ON_RESUME handler below changes them.
    var a11yEnabled by remember { mutableStateOf(isAccessibilityEnabled(context)) }
    // The cast gives null when the context is not a LifecycleOwner. In that case no observer is
    // registered, and the flags keep their first values until the screen is rebuilt.
    val lifecycleOwner = context as? androidx.lifecycle.LifecycleOwner
    // Keyed on the owner, so a new owner registers a fresh observer. onDispose removes it, so it
    // never writes into state after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A new observer on an already-resumed lifecycle receives ON_RESUME at once, so
                // the flags are read again right after registration. They are read again each time
                // the user comes back from system settings.
                keyboardEnabled = isKeyboardEnabled(context)
                a11yEnabled = isAccessibilityEnabled(context)
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(obs)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(obs) }
    }

    // All three colours are picked from isDark on every composition. They are passed down to the
    // action items and the top bar.
    val bg = if (isDark) darkBackground else lightBackground
    val surface = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText

    // Тариф для отображения: серверный приоритетнее кэша.
    val badgeTier = serverTier ?: tier

    // Статус с сервера на старте — подтягиваем актуальный тариф.
    LaunchedEffect(Unit) {
        // ApiClient takes its settings from shared fields rather than from arguments. Without
        // these three assignments, checkStatus would use whatever values were last set.
        ApiClient.baseUrl = settingsManager.serverUrl
        ApiClient.apiKey = settingsManager.apiKey
        ApiClient.deviceId = settingsManager.deviceId
        // Runs once when the screen enters composition. Only success writes serverTier, so on
        // failure the badge stays on the cached tier and no message is shown.
        ApiClient.checkStatus().onSuccess { serverTier = it.tier }
    }

    // Тариф/API настраивает только владелец — на гостевой установке они скрыты.
    var isOwnerDevice by remember { mutableStateOf(settingsManager.isOwnerDevice) }
    // True while the Check or plan-switch request runs. It disables only the Check button and the
    // plan switch, so the Refresh and Reset buttons can still be pressed meanwhile.
    var tierBusy by remember { mutableStateOf(false) }

    // Every section lives in one vertically scrolling Column. imePadding keeps the text inputs
    // above the on-screen keyboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AI Key Bot", fontWeight = FontWeight.Bold) },
                // Бейдж тарифа виден всегда.
                actions = {
                    Text(
                        text = " ${badgeTier.uppercase()} ",
                        color = textColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg,
                    titleContentColor = textColor
                )
            )
        },
        containerColor = bg
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .imePadding()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 1. ТАРИФ — первым блоком.
            //    Управлять тарифом может только владелец: на гостевых установках блок скрыт.
            CollapsibleSection(
                key = "tariff",
                title = UiStrings.subscriptionTitle,
                summary = if (badgeTier == "pro") UiStrings.subscriptionActive else UiStrings.subscriptionInactive,
                settingsManager = settingsManager, isDark = isDark
            ) {
                // Тариф и подключение — статус с сервера + кнопки обновления,
                // проверки и сброса. Только владелец.
                if (isOwnerDevice) {
                    // 1. Подписка.
                    SubscriptionBlock(context, settingsManager.serverUrl, tier, isDark)
                    Spacer(modifier = Modifier.height(8.dp))
                    // 2. Статус подключения.
                    TariffCard(
                        settingsManager = settingsManager,
                        isDark = isDark,
                        tier = badgeTier,
                        isOwner = isOwnerDevice,
                        isBusy = tierBusy,
                        onToggleTier = { next ->
                            // Смена тарифа на сервере (только с мастер-ключом); итог — в диалоге.
                            tierBusy = true
                            ApiClient.baseUrl = settingsManager.serverUrl
                            ApiClient.apiKey = settingsManager.apiKey
                            ApiClient.deviceId = settingsManager.deviceId
                            scope.launch {
                                val result = ApiClient.setDevTier(next)
                                tierBusy = false
                                result.fold(
                                    onSuccess = { serverTier = it; tierMessage = UiStrings.tierChanged(it) },
                                    onFailure = { tierMessage = describeTierError(it) }
                                )
                            }
                        },
                        onOpenSubscription = {
                            context.startActivity(Intent(context, SubscriptionActivity::class.java))
                        }
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    // 3. Действия в один ряд: Обновить · Проверить · Сброс.
                    // Фиксированные доли ширины — кнопки никогда не наезжают друг на друга.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Refresh is enabled only when the cached tier, not serverTier, is "pro".
                        // It updates serverTier only, so the persisted userTier and the local
                        // cache keep their old value.
                        Button(
                            onClick = {
                                ApiClient.baseUrl = settingsManager.serverUrl
                                ApiClient.apiKey = settingsManager.apiKey
                                ApiClient.deviceId = settingsManager.deviceId
                                scope.launch { ApiClient.checkStatus().onSuccess { serverTier = it.tier } }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                            enabled = tier == "pro",
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = aiAccent),
                            contentPadding = PaddingValues(horizontal = 0.dp)
                        ) {
                            Text(UiStrings.refreshStatus, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                        // Check is the only path on this screen that writes the result into the
                        // local tier, the persisted settingsManager.userTier and serverTier
                        // together. A failure is turned into a readable message by
                        // describeTierError.
                        Button(
                            onClick = {
                                tierBusy = true
                                ApiClient.baseUrl = settingsManager.serverUrl
                                ApiClient.apiKey = settingsManager.apiKey
                                ApiClient.deviceId = settingsManager.deviceId
                                scope.launch {
                                    val result = ApiClient.checkStatus()
                                    // Cleared before the result is inspected, so the button is
                                    // enabled again after both success and failure.
                                    tierBusy = false
                                    result.fold(
                                        onSuccess = {
                                            tier = it.tier; settingsManager.userTier = it.tier
                                            serverTier = it.tier
                                        },
                                        onFailure = {
                                            tierMessage = describeTierError(it)
                                        }
                                    )
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                            enabled = !tierBusy,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = recordingRed),
                            contentPadding = PaddingValues(horizontal = 0.dp)
                        ) {
                            Text(UiStrings.check, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                        // Reset runs resetSettings in the screen's coroutine scope. It then sets
                        // tier to "free" and serverTier to null, so badgeTier becomes "free". For
                        // example, starting from "pro", both Refresh and Reset become disabled
                        // after the reset, while Check stays usable.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    settingsManager.resetSettings()
                                    tier = "free"; serverTier = null
                                    tierMessage = UiStrings.resetDone
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                            enabled = tier == "pro",
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, recordingRed),
                            contentPadding = PaddingValues(horizontal = 0.dp)
                        ) {
                            Text(UiStrings.resetSettings, color = recordingRed, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // 1b. СЧЁТЧИК СИМВОЛОВ.
            CharacterCounterCard(settingsManager = settingsManager, isDark = isDark)

            // 2. СИСТЕМА — состояние клавиатуры и спец-возможностей
            if (!keyboardEnabled || !a11yEnabled) {
                // The category title appears only when at least one of the two warning items below
                // is shown.
                SettingsCategoryTitle(UiStrings.systemCategory)
            }
            // Клавиатура ещё не включена — ведём в системные настройки ввода.
            if (!keyboardEnabled) {
                // Opens the system input method list. On return, the resume observer re-reads the
                // flag, and the item disappears once the keyboard is enabled.
                SettingsActionItem(
                    icon = Icons.Default.Keyboard,
                    title = UiStrings.enableKeyboard,
                    subtitle = UiStrings.enableKeyboardWarning,
                    onClick = { context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
                    cardColor = surface, textColor = textColor, isWarning = true
                )
            }
            // Спец-возможности не включены — ведём в системные настройки спец-возможностей.
            if (!a11yEnabled) {
                // Same pattern for the accessibility settings. The item hides after ON_RESUME
                // finds the service among the enabled ones.
                SettingsActionItem(
                    icon = Icons.Default.Accessibility,
                    title = UiStrings.accessibility,
                    subtitle = UiStrings.accessibilityWarning,
                    onClick = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                    cardColor = surface, textColor = textColor, isWarning = true
                )
            }

            // 3. ПЕРЕКЛЮЧАТЕЛИ — тема, затем остальные тумблеры.
            SettingsCategoryTitle(UiStrings.togglesCategory)
            // The theme card comes first in this category. It works only with the parameters
            // passed in, not with the ui draft.
            ThemeCard(
                themeMode = themeMode, onThemeModeChange = onThemeModeChange, isDark = isDark
            )
            // Gets the shared ui draft. The haptics section further down reads ui.hapticEnabled
            // from this same draft to decide whether it exists.
            TogglesCard(
                state = ui, settingsManager = settingsManager, isDark = isDark
            )

            // 4. ЯЗЫКИ — включённые раскладки
            CollapsibleSection(
                key = "languages",
                title = UiStrings.languagesTitle,
                summary = "${LanguageLayouts.byId(settingsManager.lastLanguage)?.title
                    ?: UiStrings.languagesTitle} · ${ui.enabledLanguages.size}/${LanguageLayouts.all.size}",
                settingsManager = settingsManager, isDark = isDark,
                onReset = { settingsManager.resetLanguages(); ui.enabledLanguages = settingsManager.enabledLanguages }
            ) {
                // The section summary is the title of the last used layout, or the section title
                // when that id has no layout, followed by the enabled count. For example, 3 of 7
                // layouts gives "… · 3/7". onReset copies the reset list back into the draft so
                // the block shows it at once.
                LanguagesCard(state = ui, settingsManager = settingsManager, isDark = isDark)
            }

            // 5. API — подключение к серверу (адрес, ключ, статус)
            CollapsibleSection(
                key = "api",
                title = UiStrings.apiCategory,
                summary = if (settingsManager.apiKey.isBlank()) UiStrings.connectionNoneSummary
                          else "${UiStrings.connectionOkSummary} · ${badgeTier.uppercase()}",
                settingsManager = settingsManager, isDark = isDark
            ) {
                // Адрес сервера и ключ — только владелец (на гостевой установке скрыты).
                if (isOwnerDevice) {
                    // Each keystroke is written straight to settingsManager.serverUrl. The status
                    // calls on this screen read that field, so they use the new address on their
                    // next run.
                    SettingsInput(
                        label = UiStrings.urlLabel,
                        value = settingsManager.serverUrl,
                        onValueChange = { settingsManager.serverUrl = it },
                        isDark = isDark
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // onOwnerChanged takes the server's owner flag, so a change in owner status
                    // after the card's status check shows or hides the owner-only blocks without
                    // reopening the screen.
                    ApiConnectionCard(
                        settingsManager = settingsManager, isDark = isDark,
                        onServerTierChanged = { serverTier = it },
                        onOwnerChanged = { isOwnerDevice = it }
                    )
                } else {
                    // Non-owner installs see only this note, with no address or key fields.
                    Text(
                        UiStrings.connectedViaBot,
                        color = aiAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }

            // 6. ОТКЛИК — только если отклик включён; блок раскрыт по умолчанию
            if (ui.hapticEnabled) {
                // This section exists only while haptics are on in the draft. defaultOpen makes it
                // start expanded, and its summary reads the stored hapticStrength.
                CollapsibleSection(
                    key = "haptics",
                    title = UiStrings.hapticsCategory,
                    summary = UiStrings.hapticsStrengthSummary(settingsManager.hapticStrength),
                    settingsManager = settingsManager, isDark = isDark, defaultOpen = true
                ) {
                    HapticsCard(state = ui, settingsManager = settingsManager, isDark = isDark)
                }
            }

            // 7. ИИ — тон и поиск; сброс возвращает значения по умолчанию
            CollapsibleSection(
                key = "ai",
                title = UiStrings.aiCategory,
                summary = ui.tone,
                settingsManager = settingsManager, isDark = isDark,
                onReset = {
                    settingsManager.resetAiSettings()
                    ui.tone = settingsManager.defaultTone
                    ui.searchEngine = settingsManager.searchEngine
                }
            ) {
                // The summary shows the current draft tone. onReset restores the stored defaults,
                // then copies tone and search engine back into the draft so the block updates.
                AiToneCard(
                    state = ui, settingsManager = settingsManager, isDark = isDark
                )
            }

            // 8. ШАБЛОНЫ
            TemplatesCard(isDark = isDark)

            // Extra bottom space so the last card is not pressed against the screen edge.
            Spacer(modifier = Modifier.height(20.dp))

            // Предупреждение о тарифе/ключе/сети
            val message = tierMessage
            // The copy into a local val is needed because a delegated var cannot be smart-cast.
            // This lets message be used as a non-null String in the dialog lambda.
            if (message != null) {
                // The dialog opens in its own window, even though it is declared inside the
                // Column. Both a dismiss and OK clear tierMessage, which removes it.
                AlertDialog(
                    onDismissRequest = { tierMessage = null },
                    confirmButton = { TextButton(onClick = { tierMessage = null }) { Text("OK") } },
                    title = { Text(UiStrings.attention) },
                    text = { Text(message) }
                )
            }
        }
    }
}

// Понятное описание ошибки проверки тарифа по коду ApiException.
private fun describeTierError(error: Throwable): String = when {
    // Specific codes are checked first, then any other ApiException falls through to connCode with
    // its code. Anything that is not an ApiException is treated as no network. For example, code
    // 500 gives connCode(500), and an I/O error gives tierNoNetwork.
    error is ApiException && error.code == 403 -> UiStrings.tierError403
    error is ApiException && error.code == 400 -> UiStrings.tierError400
    error is ApiException && error.code == 404 -> UiStrings.tierError404
    error is ApiException && error.code == 401 -> UiStrings.tierError401
    error is ApiException -> UiStrings.connCode(error.code)
    // нет сети / сервер не отвечает
    else -> UiStrings.tierNoNetwork
}

/**
 * The small accent-coloured label placed above a group of settings cards.
 */
@Composable
fun SettingsCategoryTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = aiAccent,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The whole card is the click target. isWarning switches the subtitle to recordingRed; otherwise
 * it uses the text colour at 60% alpha.
 */
@Composable
fun SettingsActionItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    cardColor: Color,
    textColor: Color,
    isWarning: Boolean = false
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both icons are decorative, so they have no content description and screen readers
            // read only the title and subtitle.
            Icon(icon, contentDescription = null, tint = aiAccent)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = if (isWarning) recordingRed else textColor.copy(alpha = 0.6f), fontSize = 11.sp)
            }
            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = textColor.copy(alpha = 0.4f))
        }
    }
}

// Проверка включённости IME и спец-возможностей — чтобы подсвечивать пункты предупреждением.
private fun isKeyboardEnabled(context: android.content.Context): Boolean {
    // If the service is missing or the cast fails, the function returns false, so the screen shows
    // the keyboard as not enabled.
    val imm = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
        as? android.view.inputmethod.InputMethodManager ?: return false
    // The fully qualified name of the keyboard service class, passed to the shared matcher
    // together with the package name.
    val cls = com.pelnevik.keyboard.AiKeyBoardService::class.java.name
    // Строгое сравнение через общее ядро IntegrationStatus.
    return imm.enabledInputMethodList.any {
        // Each enabled IME id is checked by IntegrationStatus.matches against this app's package
        // and service class. Any single match makes the result true.
        com.pelnevik.keyboard.data.IntegrationStatus.matches(it.id, context.packageName, cls)
    }
}

private fun isAccessibilityEnabled(context: android.content.Context): Boolean {
    // As with the keyboard, an unavailable manager counts as not enabled, so the warning item
    // stays visible.
    val am = context.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)
        as? android.view.accessibility.AccessibilityManager ?: return false
    // FEEDBACK_ALL_MASK lists enabled services of every feedback type. A service is matched by the
    // exact package name and class name.
    val cls = com.pelnevik.keyboard.accessibility.MessengerAccessibilityService::class.java.name
    return am.getEnabledAccessibilityServiceList(
        android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_ALL_MASK
    ).any {
        // Entries with no resolved serviceInfo are skipped. return@any leaves only this lambda,
        // not the enclosing function.
        val info = it.resolveInfo?.serviceInfo ?: return@any false
        info.packageName == context.packageName && info.name == cls
    }
}

// Онбординг первого запуска: 1) микрофон 2) спец-возможности.
@Composable
private fun OnboardingStepDialog(
    step: Int, onGrantMic: () -> Unit,
    onNext: () -> Unit, onFinish: () -> Unit,
    onOpenAccessibility: () -> Unit
) {
    // The dismiss request does nothing, so back presses and outside taps do not close the dialog.
    // Only the buttons move through the steps. Step 0 is the microphone page and any other step
    // shows the accessibility page. The title gets step + 1 and a total of 2.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (step == 0) TextButton(onClick = onGrantMic) { Text(UiStrings.allow) }
            else TextButton(onClick = onOpenAccessibility) { Text(UiStrings.openSettings) }
        },
        dismissButton = {
            if (step == 0) TextButton(onClick = onNext) { Text(UiStrings.skip) }
            else TextButton(onClick = onFinish) { Text(UiStrings.done) }
        },
        title = { Text(UiStrings.onboardingTitle(step + 1, 2)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (step == 0) {
                    Text(UiStrings.onboardingMicTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(UiStrings.onboardingMicText, fontSize = 13.sp, color = Color.Gray)
                } else {
                    Text(UiStrings.onboardingAccTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(UiStrings.onboardingAccText, fontSize = 13.sp, color = Color.Gray)
                }
            }
        }
    )
}
