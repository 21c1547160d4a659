/*
 * Runs an Android input method whose keys, swipes and suggestion strip are drawn by a Compose
 * view, and turns each key press, long press, swipe and suggestion pick into edits on the current
 * InputConnection. The service is its own lifecycle, view-model-store and saved-state owner, so
 * the ComposeView built in onCreateInputView can run, and the mutableStateOf fields it writes make
 * that view recompose. onCreate loads the settings and listens to the clipboard. onStartInputView
 * resets the state for each new field and, outside the keyboard's own app, starts dictionary
 * loading, swipe building and template sync. AI actions cut the chosen source text to a limit, set
 * isLoadingAi and launch their work in serviceScope, which onDestroy cancels.
 */
package com.pelnevik.keyboard

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodSubtype
import android.widget.Toast

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import com.pelnevik.keyboard.accessibility.CapturePause
import com.pelnevik.keyboard.accessibility.MessengerAccessibilityService
import com.pelnevik.keyboard.audio.VoiceRecorder
import com.pelnevik.keyboard.data.CustomStyle
import com.pelnevik.keyboard.data.IncomingContextRepository
import com.pelnevik.keyboard.data.LanguagePacks
import com.pelnevik.keyboard.data.MessageTemplate
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.data.Templates
import com.pelnevik.keyboard.model.KeyAction
import com.pelnevik.keyboard.model.KeyModel
import com.pelnevik.keyboard.model.KeyboardLayoutType
import com.pelnevik.keyboard.model.KeyboardTextRules
import com.pelnevik.keyboard.model.LanguageDetector
import com.pelnevik.keyboard.model.LanguageTypography
import com.pelnevik.keyboard.model.LayoutCycle
import com.pelnevik.keyboard.model.ShiftState
import com.pelnevik.keyboard.model.SourceSelection
import com.pelnevik.keyboard.model.SourceType
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.network.ApiException
import com.pelnevik.keyboard.network.KeyboardTemplateItem
import com.pelnevik.keyboard.network.PlaceOption
import com.pelnevik.keyboard.swipe.BigramModel
import com.pelnevik.keyboard.swipe.CharNgramModel
import com.pelnevik.keyboard.swipe.SwipeDictionary
import com.pelnevik.keyboard.swipe.SwipeGestureController
import com.pelnevik.keyboard.swipe.SwipeKey
import com.pelnevik.keyboard.swipe.SwipeWordCache
import com.pelnevik.keyboard.swipe.WordEntry
import com.pelnevik.keyboard.swipe.WordPredictor
import com.pelnevik.keyboard.swipe.capitalizeFirst
import com.pelnevik.keyboard.ui.KeyboardMainView
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.components.ModalSheetType
import com.pelnevik.keyboard.ui.settings.SettingsActivity

import java.net.SocketTimeoutException
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ComposeView finds its lifecycle, ViewModelStore and SavedStateRegistry owners by walking up the
 * view tree. The service provides all three and moves the lifecycle through its events by hand in
 * onCreate, onCreateInputView and onDestroy.
 */
class AiKeyBoardService : InputMethodService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    /**
     * Moves to CREATED in onCreate, to RESUMED in onCreateInputView and to DESTROYED in onDestroy,
     * and nothing else drives it.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    /**
     * Created with the service as owner; onCreate restores it with a null bundle, so no saved
     * state carries over from an earlier instance.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore get() = store
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry

    /**
     * Coroutines run on the main thread by default, so they can write Compose state and show
     * toasts directly. The SupervisorJob keeps one failed request from cancelling the other jobs,
     * and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var clipboardManager: ClipboardManager
    private lateinit var voiceRecorder: VoiceRecorder
    private lateinit var settingsManager: SettingsManager

    /**
     * Re-reads the clipboard on every change. If the clipboard is the selected source, the
     * selection follows the new clip text, or is cleared when checkClipboard finds nothing usable
     * and leaves the snippet null.
     */
    private val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        checkClipboard()
        if (selectedSource?.type == SourceType.CLIPBOARD) {
            selectedSource = clipboardSnippet?.let { SourceSelection(SourceType.CLIPBOARD, it) }
        }
    }

    // State
    private var themeModeState by mutableStateOf("system")
    /**
     * Also takes the symbol layouts, whose languageId is null. Several checks below use that null
     * to tell symbol layouts from letter layouts.
     */
    private var currentLayout by mutableStateOf(KeyboardLayoutType.RU)
    /**
     * The shift mode the user chose: ONCE is spent by the next typed character, and CAPS_LOCK
     * stays until Shift is tapped again.
     */
    private var shiftState by mutableStateOf(ShiftState.OFF)
    /**
     * What the keys actually show. updateShiftVisual derives it from shiftState,
     * forceLowercaseOnce and whether the caret is at an auto-capital position, so it can read ONCE
     * while shiftState is OFF.
     */
    private var displayShift by mutableStateOf(ShiftState.OFF)
    /**
     * Set when Shift is tapped at a position that would capitalize anyway, so the next letter
     * comes out lowercase. Space, any character key and a Shift long press clear it.
     */
    private var forceLowercaseOnce = false
    /**
     * The trimmed first clipboard item, kept only when its text is not blank and longer than five
     * characters; otherwise null.
     */
    private var clipboardSnippet by mutableStateOf<String?>(null)
    /**
     * Internal so the AI request code can reset it. Every launcher here sets it to true before
     * starting a request.
     */
    internal var isLoadingAi by mutableStateOf(false)
    private var isRecordingVoice by mutableStateOf(false)

    // Modal sheets state
    internal var activeSheet by mutableStateOf<ModalSheetType>(ModalSheetType.None)
    /**
     * The text that fix spelling, tone, translation, places, smart reply, web search and templates
     * work on. toggleSource picks it, and updateInputSnippet drops an INPUT selection once the
     * field is empty.
     */
    internal var selectedSource by mutableStateOf<SourceSelection?>(null)
    /**
     * The trimmed text before the cursor, at most INPUT_PREVIEW_LIMIT characters, or null when
     * that text is blank.
     */
    private var inputSnippet by mutableStateOf<String?>(null)
    /**
     * Taken from selectedSource when the tone or translation sheet opens, and cleared as soon as a
     * choice is handled. The request therefore uses the text as it was when the sheet opened, and
     * a later sheet cannot reuse it.
     */
    private var pendingSourceText by mutableStateOf<String?>(null)
    /**
     * Both fields are read only through swipeWordsFor, which returns bundledWords for "ru" and
     * "en" only after this flag is true.
     */
    internal var bundledWordsLoaded = false
    /**
     * The combined base and word-form dictionary from the assets, once loaded.
     */
    internal var bundledWords: List<WordEntry> = emptyList()

    /**
     * Set before the load is launched and never cleared, so the dictionary load runs at most once
     * per service instance.
     */
    private var dictionaryLoadStarted = false

    /**
     * Null until a swipe engine has been built. Own-app fields reset it to null, and the UI gets
     * it through the controller parameter.
     */
    internal var swipeControllerState by mutableStateOf<SwipeGestureController?>(null)
    /**
     * The last key geometry the UI reported; onSwipeGeometry ignores reports equal to it.
     */
    internal var swipeKeys: List<SwipeKey> = emptyList()
    /**
     * Together with swipeBuiltForLanguage, records what the current controller was built for, so
     * buildSwipeEngine can skip a rebuild when neither the keys nor the language changed.
     */
    internal var swipeBuiltForKeys: List<SwipeKey> = emptyList()
    internal var swipeBuiltForLanguage: String? = null
    /**
     * Set by buildSwipeEngine before it launches a build; while true, further build requests
     * return at once.
     */
    internal var swipeBuildInProgress = false

    private var customStylesState by mutableStateOf<List<CustomStyle>>(emptyList())
    private var toneUsageState by mutableStateOf<Map<String, Int>>(emptyMap())
    private var languageUsageState by mutableStateOf<Map<String, Int>>(emptyMap())
    /**
     * A non-empty list opens the variant popup. The next key press or a picked variant empties it.
     */
    private var symbolVariantsState by mutableStateOf<List<String>>(emptyList())
    /**
     * The letter layout in use before the symbol layouts were entered. It is only recorded from
     * layouts with a languageId, so going from SYMBOLS to SYMBOLS_2 keeps the original language
     * for the return.
     */
    private var languageBeforeSymbols: KeyboardLayoutType? = null

    /**
     * The strip above the keys, holding completions for the current word, a correction, or
     * next-word predictions.
     */
    private var suggestions by mutableStateOf<List<String>>(emptyList())
    /**
     * The predictor for Russian, English and symbol layouts. Other languages get theirs from
     * LanguagePacks.
     */
    internal var wordPredictor: WordPredictor? = null
    /**
     * Cache key for updateSuggestionsFor: a non-empty prefix equal to it skips the recompute.
     * Setting it to null forces the next call to recompute.
     */
    private var lastSuggestionPrefix: String? = null
    /**
     * The correction currently offered in the strip. applySuggestion checks it to replace the
     * mistyped word instead of the word prefix.
     */
    private var pendingTypo: TypoFix? = null

    /**
     * boundary is the character typed after the finished word, or the zero char while the word is
     * still under the cursor. Example: for "teh " the fix is original "teh", corrected from the
     * predictor, boundary ' '.
     */
    private data class TypoFix(val original: String, val corrected: String, val boundary: Char)

    // Anti-spam
    private var lastSettingsLaunchAt = 0L

    // Пакет приложения, в котором находится текущее поле ввода.
    private var currentInputPackage: String? = null

    // Поле ввода принадлежит нашему приложению: источник и автоподсказки там выключены,
    // а авто-капитал ведётся по локально запомненному значению.
    private var isOwnAppInput = false
    /**
     * Auto-capital state for the keyboard's own app, which is kept in memory instead of read from
     * the field. Null means unknown and is filled on the next check. Enter sets it to true, Delete
     * clears it, and typed characters update it through autoCapAfter.
     */
    private var ownAppAutoCap: Boolean? = null

    /**
     * Builds the long-lived helpers and loads the saved state once per service instance. Per-field
     * work is left to onStartInputView.
     */
    override fun onCreate() {
        super.onCreate()
        // The restore runs while the lifecycle is still INITIALIZED, ahead of ON_CREATE; the
        // controller rejects a restore once the lifecycle has started.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // The clipboard manager must exist before the listener is registered below and before any
        // checkClipboard call.
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        voiceRecorder = VoiceRecorder(this)
        settingsManager = SettingsManager(this)
        themeModeState = settingsManager.themeMode
        // Picks the starting layout from the last used language and the enabled set.
        currentLayout = LayoutCycle.restore(settingsManager.lastLanguage, settingsManager.enabledLanguages)
        customStylesState = settingsManager.customStyles()
        toneUsageState = settingsManager.toneUsage()
        languageUsageState = settingsManager.languageUsage()
        // If registration throws, the clipboard is still re-read on every field start through
        // checkClipboard.
        try { clipboardManager.addPrimaryClipChangedListener(clipboardListener) } catch (_: Exception) {}
        // Copies the stored server URL, key and device values into the shared ApiClient before any
        // request can be made.
        syncApiClient()
    }

    /**
     * Loads the word list, the character and bigram models, the lemmas and the WordPredictor off
     * the main thread. Each piece comes from SwipeWordCache when an earlier load filled it, or is
     * loaded and stored there, so a recreated service reuses them. The character and bigram models
     * may come back null and are passed on as null. The result reaches applyLoadedDictionary on
     * the main thread.
     */
    private fun ensureDictionaryLoaded() {
        if (dictionaryLoadStarted) return
        dictionaryLoadStarted = true
        // Runs on Dispatchers.Default with the thread lowered to background priority, so parsing
        // the assets stays off the UI thread.
        serviceScope.launch(Dispatchers.Default) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // The load starts 700 ms after the first field that asks for it.
            delay(700)
            val words = SwipeWordCache.words
                ?: loadSwipeWords().also { SwipeWordCache.words = it }
            val charModel = SwipeWordCache.charModel
                ?: CharNgramModel.load(assets)?.also { SwipeWordCache.charModel = it }
            val bigramModel = SwipeWordCache.bigramModel
                ?: BigramModel.load(assets)?.also { SwipeWordCache.bigramModel = it }
            val lemmas = SwipeWordCache.lemmas
                ?: loadLemmaWords().also { SwipeWordCache.lemmas = it }
            val predictor = SwipeWordCache.predictor
                ?: WordPredictor(words, charModel, bigramModel, lemmas)
                    .also { SwipeWordCache.predictor = it }
            // Switches back to Main, the thread on which the Compose state fields are written
            // everywhere else.
            withContext(Dispatchers.Main) {
                applyLoadedDictionary(words, predictor)
            }
        }
    }

    /**
     * Runs each time the keyboard opens on a field. The order matters: the theme and API client
     * are refreshed first, then the own-app flag is set, because every step after it branches on
     * that flag.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Re-read on each field start. The Compose block maps "dark" and "light" to fixed themes
        // and any other value to the system setting.
        themeModeState = settingsManager.themeMode
        // May start a device registration in the background; the syncApiClient right after copies
        // whatever settings are stored now.
        ensureApiKey()
        syncApiClient()
        // При выключенном захвате не держим в памяти уже пришедшие сообщения.
        if (!settingsManager.isMessageCaptureEnabled) IncomingContextRepository.clear()
        // The own-app flag is true only when the field's package equals this app's package; a null
        // EditorInfo counts as another app.
        isOwnAppInput = info?.packageName == packageName
        currentInputPackage = info?.packageName
        // Forgetting the saved letter layout means SWITCH_TO_LETTERS falls back to
        // LayoutCycle.afterSymbols with null.
        languageBeforeSymbols = null
        // Страховка: текущий язык должен оставаться в списке включённых.
        if (currentLayout.languageId !in settingsManager.enabledLanguages) {
            currentLayout = LayoutCycle.languages(settingsManager.enabledLanguages).first()
        }
        // В собственном приложении язык автоматически не подбираем.
        if (!isOwnAppInput) autoDetectLanguage(info)
        // Own-app fields get no source, suggestions or swipe. Emptying swipeBuiltForKeys makes the
        // next build in another app go ahead even for the same keys and language.
        if (isOwnAppInput) {
            // В нашем приложении источник и автоподсказки не используются.
            suggestions = emptyList()
            selectedSource = null
            inputSnippet = null
            clipboardSnippet = null
            lastSuggestionPrefix = null
            swipeControllerState = null
            swipeBuiltForKeys = emptyList()
            ownAppAutoCap = null
        } else {
            // Styles and usage counts are re-read on every start, so edits saved while the
            // keyboard was hidden reach the sheets.
            customStylesState = settingsManager.customStyles()
            toneUsageState = settingsManager.toneUsage()
            languageUsageState = settingsManager.languageUsage()
            // Only the first start outside the own app launches the load, because of the
            // dictionaryLoadStarted flag.
            ensureDictionaryLoaded()
            // Движок свайпа строим, только если свайп включён.
            if (settingsManager.isSwipeTypingEnabled) buildSwipeEngine()
            // Clipboard and field snippets are refreshed before the templates and the
            // accessibility hint, so the first frame already shows current sources.
            checkClipboard()
            updateInputSnippet()
            maybeSyncTemplates()
            hintIfAccessibilityDisabled()
        }
        // Runs last, after ownAppAutoCap and the layout have been reset for this field.
        updateShiftVisual()
    }

    /**
     * Один раз показываем тост, если служба чтения сообщений
     * (MessengerAccessibilityService) выключена.
     */
    private var accessibilityHintShown = false
    /**
     * Checks whether this app's accessibility service is on, by looking for its component name in
     * the colon-separated system list. The flag is set only when the toast is shown, so the check
     * repeats on each field start while the service is on, and the toast appears at most once per
     * service instance.
     */
    private fun hintIfAccessibilityDisabled() {
        if (accessibilityHintShown) return
        // The setting is absent while no accessibility service is enabled at all, which counts as
        // disabled too.
        val enabled = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: ""
        // The component name is this app's package, a slash, then the fully qualified service
        // class name.
        val target = "$packageName/${MessengerAccessibilityService::class.java.name}"
        // The match ignores case and needs a whole entry between colons.
        val isEnabled = enabled.split(':').any { it.equals(target, ignoreCase = true) }
        if (!isEnabled) {
            accessibilityHintShown = true
            Toast.makeText(this, UiStrings.accessibilityDisabled, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs on every cursor move or text change the editor reports. It keeps the snippet, the
     * suggestions and the shift display in step with the text.
     */
    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int,
        newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // In the own app only the shift display is refreshed; the snippet and suggestions stay
        // empty there.
        if (isOwnAppInput) { updateShiftVisual(); return }
        updateInputSnippet()
        updateShiftVisual()
    }

    /**
     * Builds the keyboard view. Called by the framework when the input view is needed, and again
     * whenever the framework recreates it.
     */
    override fun onCreateInputView(): View {
        val rootView = ComposeView(this)
        // The owners go on the window's decor view, since ComposeView looks them up from its
        // parents. If the window is not there yet, they are not set.
        window?.window?.decorView?.let { decorView ->
            decorView.setViewTreeLifecycleOwner(this)
            decorView.setViewTreeViewModelStoreOwner(this)
            decorView.setViewTreeSavedStateRegistryOwner(this)
        }
        // START and RESUME are sent every time the view is created, so the lifecycle is RESUMED
        // before the ComposeView composes.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

        rootView.setContent {
            // themeModeState is Compose state, so a change made in onStartInputView recomposes the
            // keyboard with the new theme.
            val isDark = when (themeModeState) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }

            // Наблюдаем репозиторий контекста сообщений
            val contextMsgs by IncomingContextRepository.messages.collectAsState()
            // Keeps the texts of at most the three latest incoming messages, oldest first.
            val replies = contextMsgs.filter { it.isIncoming }.map { it.text }.takeLast(3)

            // Реакция на новые входящие сообщения
            LaunchedEffect(replies) {
                // The effect is keyed on the replies list, so it runs again each time that list
                // changes.
                clearStaleCaptureSource(replies)
            }

            // Every callback leads back into a service method, so the view holds no editing logic.
            // Values read from mutableStateOf fields recompose the view when they change.
            KeyboardMainView(
                layoutType = currentLayout,
                shiftState = displayShift,
                clipboardSnippet = clipboardSnippet,
                inputSnippet = inputSnippet,
                suggestions = suggestions,
                onSuggestionPick = { applySuggestion(it) },
                incomingReplies = replies,
                selection = selectedSource,
                isLoadingAi = isLoadingAi,
                isRecordingVoice = isRecordingVoice,
                activeSheet = activeSheet,
                onKeyPress = { handleKeyPress(it) },
                onKeyLongPress = { handleKeyLongPress(it) },
                onFixSpelling = { handleFixSpelling() },
                onVoiceToggle = { handleVoiceToggle() },
                onOpenTranslateSheet = { handleTranslateClick() },
                onOpenToneSheet = { handleOpenToneSheet() },
                onWebSearch = { selectedSource?.text?.let { handleWebSearch(it) } },
                onPlacesClick = { handlePlacesClick() },
                onSmartReply = { handleSmartReplySelected() },
                onSelectSource = { toggleSource(it) },
                onEmojiSelected = { insertText(it) },
                onTemplateClick = { handleTemplate() },
                controller = swipeControllerState,
                onSwipeKeys = { onSwipeGeometry(it) },
                onSwipeWords = { insertTopSwipeCandidate(it) },
                onCloseSheet = { activeSheet = ModalSheetType.None },
                onToneSelected = { handleApplyTone(it) },
                onLanguageSelected = { handleApplyTranslation(it) },
                onReplySelected = { reply ->
                    replaceAllInput(reply)
                    activeSheet = ModalSheetType.None
                },
                onPlaceSelected = { handlePlaceSelected(it) },
                isHapticEnabled = settingsManager.isHapticEnabled,
                hapticStrength = settingsManager.hapticStrength,
                isDark = isDark,
                customStyles = customStylesState,
                toneUsage = toneUsageState,
                languageUsage = languageUsageState,
                symbolVariants = symbolVariantsState,
                onSymbolVariant = { variant ->
                    val text = if (shiftState != ShiftState.OFF) {
                        // Any shift state, Caps Lock included, uppercases the variant with the
                        // current language's rules; a one-shot Shift is then spent and the popup
                        // closes.
                        LanguageTypography.uppercaseFor(variant, currentLayout.languageId)
                    } else {
                        variant
                    }
                    insertText(text)
                    if (shiftState == ShiftState.ONCE) shiftState = ShiftState.OFF
                    symbolVariantsState = emptyList()
                },
            )
        }
        // The same ComposeView is returned for the framework to attach.
        return rootView
    }

    /**
     * Every key closes an open variant popup and notifies CapturePause before anything else, even
     * when there is no input connection to type into.
     */
    private fun handleKeyPress(key: KeyModel) {
        if (symbolVariantsState.isNotEmpty()) symbolVariantsState = emptyList()
        CapturePause.notifyTyping()
        val ic = currentInputConnection ?: return

        when (key.action) {
            KeyAction.DELETE -> {
                // If text is selected, committing an empty string replaces the selection.
                // Otherwise one character before the cursor is deleted.
                val selected = ic.getSelectedText(0)
                if (!selected.isNullOrEmpty()) {
                    ic.commitText("", 1)
                } else {
                    ic.deleteSurroundingText(1, 0)
                }
                // Deleting can change what precedes the cursor, so the own-app auto-capital value
                // is cleared and re-read on the next check.
                ownAppAutoCap = null
            }
            KeyAction.SHIFT -> {
                // Первый подъём в начале предложения сначала принудительно опускает буквы.
                // Второй подъём возвращает обычное одноразовое Shift, третий выключает его.
                if (shiftState == ShiftState.OFF && !forceLowercaseOnce && autoCapNow(ic)) {
                    // Cycle at a position that would auto-capitalize: first tap forces lowercase
                    // (the keys show OFF), second tap gives one-shot Shift, third tap turns it
                    // off. Elsewhere Shift just toggles OFF and ONCE, and Caps Lock goes back to
                    // OFF.
                    forceLowercaseOnce = true
                } else if (forceLowercaseOnce) {
                    forceLowercaseOnce = false
                    shiftState = ShiftState.ONCE
                } else {
                    shiftState = when (shiftState) {
                        ShiftState.OFF -> ShiftState.ONCE
                        ShiftState.ONCE, ShiftState.CAPS_LOCK -> ShiftState.OFF
                    }
                }
            }
            // Space ends a forced-lowercase request, and commitTypedText counts the space as
            // typed.
            KeyAction.SPACE -> {
                forceLowercaseOnce = false
                commitTypedText(" ")
            }
            // Enter goes out as a key down and up pair instead of committed text, so the editor
            // handles it like a hardware Enter. It is counted as one typed character.
            KeyAction.ENTER -> {
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                settingsManager.addTypedChars(1)
                ownAppAutoCap = true // после Enter работает авто-капитал
            }
            // The language switch saves the new choice globally and for this app, then rebuilds
            // suggestions and swipe for the new language.
            KeyAction.SWITCH_LANGUAGE -> {
                currentLayout = LayoutCycle.next(currentLayout, settingsManager.enabledLanguages)
                rememberCurrentLanguage()
                refreshSuggestionsAfterLanguageChange()
            }
            KeyAction.SWITCH_TO_SYMBOLS -> {
                // Only letter layouts are remembered, so a trip through both symbol pages still
                // returns to the original language.
                if (currentLayout.languageId != null) languageBeforeSymbols = currentLayout
                currentLayout = KeyboardLayoutType.SYMBOLS
            }
            KeyAction.SWITCH_TO_MORE_SYMBOLS -> {
                if (currentLayout.languageId != null) languageBeforeSymbols = currentLayout
                currentLayout = KeyboardLayoutType.SYMBOLS_2
            }
            KeyAction.SWITCH_TO_LETTERS -> {
                // LayoutCycle chooses the letter layout from the remembered one, or from the
                // enabled set when none was remembered.
                currentLayout = LayoutCycle.afterSymbols(languageBeforeSymbols, settingsManager.enabledLanguages)
                languageBeforeSymbols = null
                rememberCurrentLanguage()
                refreshSuggestionsAfterLanguageChange()
            }
            // A plain character key: its primaryText is committed after the punctuation, case and
            // shift rules below.
            KeyAction.NONE -> {
                // Punctuation that attaches to the word pulls up to three spaces in front of the
                // cursor. Example: "hi  " plus "," gives "hi,". Once a non-space is found, the
                // remaining rounds read the same character and do nothing.
                val isTrailingPunctuation = key.primaryText.length == 1 &&
                    key.primaryText[0] in KeyboardTextRules.attachedPunctuation
                if (isTrailingPunctuation) {
                    repeat(3) {
                        if (ic.getTextBeforeCursor(1, 0)?.toString() == " ") ic.deleteSurroundingText(1, 0) else return@repeat
                    }
                }

                // Only single-letter keys are affected by case; digits, symbols and
                // multi-character keys are committed as they are.
                val isLetter = key.primaryText.length == 1 &&
                    Character.isLetter(key.primaryText[0])
                val capitalize = isLetter && shiftState == ShiftState.OFF &&
                    !forceLowercaseOnce && autoCapNow(ic)
                val languageId = currentLayout.languageId
                // Order of precedence: forced lowercase, then the user's Shift or Caps Lock, then
                // auto-capital, then the key as labelled. Example: at the start of a field with
                // Shift off, "a" becomes "A"; after one Shift tap there, it stays "a".
                var text = if (forceLowercaseOnce && isLetter) {
                    key.primaryText.lowercase()
                } else if (shiftState != ShiftState.OFF && isLetter) {
                    LanguageTypography.uppercaseFor(key.primaryText, languageId)
                } else if (capitalize) {
                    LanguageTypography.uppercaseFor(key.primaryText, languageId)
                } else {
                    key.primaryText
                }
                // Forced lowercase lasts for one character key only, letter or not.
                forceLowercaseOnce = false
                commitTypedText(text)
                // In the own app the next auto-capital check uses this result instead of reading
                // the field: ".", "!" or "?" turn it on, and a letter or digit turns it off.
                if (isOwnAppInput) ownAppAutoCap = autoCapAfter(text)
                // Одноразовый Shift гасится после набранного символа.
                if (shiftState == ShiftState.ONCE) shiftState = ShiftState.OFF
            }
            else -> {}
        }
        // Refreshed after every key, so the key labels show the new shift and caret state.
        updateShiftVisual()
    }

    /** Есть ли сейчас (с учётом своего приложения) контекст авто-капитала. */
    private fun autoCapNow(ic: InputConnection): Boolean {
        // In other apps the text before the cursor is read on every call. In the own app a
        // remembered value is used, and it is read from the field and cached only when unknown.
        if (!isOwnAppInput) return isAutoCapContext(ic)
        return ownAppAutoCap ?: isAutoCapContext(ic).also { ownAppAutoCap = it }
    }

    /** Оценённое состояние авто-капитала после коммита text (null = оставить как было). */
    private fun autoCapAfter(committed: CharSequence): Boolean? {
        // Only the last committed character counts. Example: "." gives true, "a" or "7" gives
        // false, a space or an empty commit keeps the current value.
        val last = committed.lastOrNull() ?: return ownAppAutoCap
        return when {
            last in ".!?" -> true
            last.isLetterOrDigit() -> false
            else -> ownAppAutoCap
        }
    }

    /** Длинное нажатие: эмодзи, настройки, Caps Lock или альтернативные символы клавиши. */
    private fun handleKeyLongPress(key: KeyModel) {
        // Checked in order: space opens the emoji sheet, the language key opens settings, Shift
        // turns on Caps Lock, then the key's own secondary text, then the Cyrillic e special case,
        // then language variants, and last the key's long-press list or the shared symbol table.
        if (key.action == KeyAction.SPACE) {
            activeSheet = ModalSheetType.Emoji
            return
        }
        if (key.action == KeyAction.SWITCH_LANGUAGE) {
            openSettingsScreen()
            return
        }
        if (key.action == KeyAction.SHIFT) {
            forceLowercaseOnce = false
            shiftState = ShiftState.CAPS_LOCK
            updateShiftVisual()
            return
        }

        // Приоритет у явного secondaryText
        val sec = key.secondaryText
        // Secondary text is committed at once, uppercased under any shift state, and a one-shot
        // Shift is spent.
        if (!sec.isNullOrEmpty()) {
            commitTypedText(
                if (shiftState != ShiftState.OFF) LanguageTypography.uppercaseFor(sec, currentLayout.languageId) else sec,
            )
            if (shiftState == ShiftState.ONCE) shiftState = ShiftState.OFF
            return
        }

        // "е" → "ё"
        if (key.primaryText.equals("\u0435", ignoreCase = true)) {
            // Without a connection nothing is committed and the shift state stays as it was.
            currentInputConnection ?: return
            val char = if (shiftState != ShiftState.OFF) "\u0401" else "\u0451"
            commitTypedText(char)
            if (shiftState == ShiftState.ONCE) shiftState = ShiftState.OFF
            return
        }

        // Variants for the current language come before the key's own long-press list.
        val variants = LanguageTypography.variantsFor(key.primaryText, currentLayout.languageId)
        if (variants.isNotEmpty()) {
            symbolVariantsState = variants
            return
        }

        // The key's list is used if it is not empty, otherwise the shared symbol table. If both
        // are empty, the long press does nothing.
        val keyVariants = key.longPress.ifEmpty { KeyboardTextRules.symbolVariants[key.primaryText] ?: emptyList() }
        if (keyVariants.isNotEmpty()) {
            symbolVariantsState = keyVariants
        }
    }

    /**
     * Needs a non-blank selected source; without one a toast asks for it. The text is cut to
     * MAX_AI_TEXT before runFixSpelling is launched.
     */
    private fun handleFixSpelling() {
        val source = selectedSource?.text
        if (source.isNullOrBlank()) {
            Toast.makeText(
                this,
                UiStrings.selectSource,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val text = fitSource(source)
        isLoadingAi = true
        serviceScope.launch { runFixSpelling(text) }
    }

    private fun handleVoiceToggle() {
        // The first tap starts recording only if the recorder reports success. The next tap stops
        // it, sends the file for transcription and replaces the whole field with the result.
        if (!isRecordingVoice) {
            if (voiceRecorder.startRecording()) {
                isRecordingVoice = true
                Toast.makeText(this, UiStrings.recordingStarted, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, UiStrings.recordingFailed, Toast.LENGTH_LONG).show()
            }
        } else {
            isRecordingVoice = false
            isLoadingAi = true
            serviceScope.launch {
                val file = voiceRecorder.stopRecording()
                // A missing or absent file ends the attempt with a "too short" toast, and
                // isLoadingAi is reset here because no request is made.
                if (file == null || !file.exists()) {
                    isLoadingAi = false
                    Toast.makeText(this@AiKeyBoardService, UiStrings.recordingTooShort, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val res = ApiClient.transcribeAudio(file)
                // Loading ends before the outcome is handled, so the spinner stops on success and
                // on failure alike.
                isLoadingAi = false
                res.onSuccess { text ->
                    replaceAllInput(text)
                }
                res.onFailure { e ->
                    Toast.makeText(this@AiKeyBoardService, UiStrings.recognitionError(e.message), Toast.LENGTH_SHORT).show()
                }
                // The recording file is deleted after a transcription attempt, whether it
                // succeeded or failed.
                file.delete()
            }
        }
    }

    /**
     * Uses the text taken when the sheet opened, not the current selection, and clears it at once
     * so it is used only once.
     */
    private fun handleApplyTone(toneName: String) {
        activeSheet = ModalSheetType.None
        val source = pendingSourceText
        pendingSourceText = null
        if (source.isNullOrBlank()) {
            Toast.makeText(
                this,
                UiStrings.selectSource,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val text = fitSource(source)
        // Для своего стиля с подсказкой передаём "название: подсказка",
        // иначе — только название тона.
        val style = settingsManager.customStyles().find { it.title == toneName }
        // A custom style with a prompt is sent as "title: prompt". Example: title "Warm" with
        // prompt "short, friendly" gives "Warm: short, friendly". Usage is still recorded under
        // the bare name.
        val tone = if (style != null && style.prompt.isNotBlank()) "${style.title}: ${style.prompt}" else toneName
        settingsManager.recordToneUsage(toneName)
        // The usage counts are refreshed before the request, so the sheet's ordering includes this
        // choice whatever the result.
        toneUsageState = settingsManager.toneUsage()
        isLoadingAi = true
        serviceScope.launch { runApplyTone(text, tone, toneName) }
    }

    /**
     * Works like handleApplyTone: the sheet closes, the pending text is used once, usage is
     * recorded, and the trimmed text goes to runApplyTranslation.
     */
    private fun handleApplyTranslation(targetLang: String) {
        activeSheet = ModalSheetType.None
        val source = pendingSourceText
        pendingSourceText = null
        if (source.isNullOrBlank()) {
            Toast.makeText(
                this,
                UiStrings.selectSource,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val text = fitSource(source)
        settingsManager.recordLanguageUsage(targetLang)
        languageUsageState = settingsManager.languageUsage()
        isLoadingAi = true
        serviceScope.launch { runApplyTranslation(text, targetLang) }
    }

    // Открывает в браузере поиск по запросу в выбранной поисковой системе.
    private fun handleWebSearch(query: String) {
        // Any exception from building the URI or starting the activity, such as no app to open it,
        // ends in a toast.
        val url = buildSearchUrl(query)
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK is set because the activity is started from a service, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                UiStrings.browserError,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * Place search uses the shorter MAX_PLACES_TEXT limit.
     */
    private fun handlePlacesClick() {
        val source = selectedSource?.text
        if (source.isNullOrBlank()) {
            Toast.makeText(
                this,
                UiStrings.selectSource,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // Example: a 1,500-character source shows a toast and sends its first 1,000 characters.
        val text = fitSource(source, MAX_PLACES_TEXT)
        isLoadingAi = true
        serviceScope.launch { requestPlaces(text) }
    }

    // Вставляем выбранное место: название, адрес (если есть) и ссылку на карту
    // после маркера 📍, каждое с новой строки.
    private fun handlePlaceSelected(place: PlaceOption) {
        // Example result: a pin marker and the name on the first line, the address on the second
        // (left out when blank), the map link last. It replaces everything in the field.
        activeSheet = ModalSheetType.None
        val text = buildString {
            append("📍 ").append(place.name).append('\n')
            if (place.address.isNotBlank()) append(place.address).append('\n')
            append(place.map_url)
        }
        replaceAllInput(text)
    }

    /**
     * The query is form-encoded as UTF-8, so "coffee near me" becomes "coffee+near+me". If
     * encoding throws, the raw query is used.
     */
    private fun buildSearchUrl(query: String): String {
        val encoded = try {
            URLEncoder.encode(query, "UTF-8")
        } catch (_: Exception) {
            query
        }
        // Two setting values select their own search URLs, and any other value, unset included,
        // uses the third.
        return when (settingsManager.searchEngine) {
            "google" -> "https://www.google.com/search?q=$encoded"
            "duckduckgo" -> "https://duckduckgo.com/?q=$encoded"
            else -> "https://yandex.ru/search/?text=$encoded"
        }
    }

    /**
     * Checks for a non-blank selected source before handing it to handleSmartReply, which cuts it
     * to MAX_AI_TEXT.
     */
    private fun handleSmartReplySelected() {
        val contextText = selectedSource?.text
        if (contextText.isNullOrBlank()) {
            Toast.makeText(
                this,
                UiStrings.selectSource,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        handleSmartReply(contextText)
    }

    private fun handleTranslateClick() {
        // May be null. The tone and translation handlers check it when a choice is made, not when
        // the sheet opens.
        pendingSourceText = selectedSource?.text
        activeSheet = ModalSheetType.Translate
    }

    private fun handleOpenToneSheet() {
        pendingSourceText = selectedSource?.text
        activeSheet = ModalSheetType.ToneOfVoice
    }

    private fun handleSmartReply(contextText: String) {
        val text = fitSource(contextText)
        isLoadingAi = true
        serviceScope.launch { requestSmartReply(text) }
    }

    /**
     * Text at or under the limit passes unchanged. Example: a 4,500-character source shows a toast
     * and returns its first 4,000 characters. The limit counts String chars.
     */
    private fun fitSource(source: String, limit: Int = MAX_AI_TEXT): String {
        if (source.length <= limit) return source
        Toast.makeText(this, UiStrings.textTruncated(limit), Toast.LENGTH_LONG).show()
        return source.take(limit)
    }

    // Понятное объяснение сбоя ИИ по коду ответа сервера или типу ошибки.
    internal fun describeAiFailure(error: Throwable): String {
        // Checked from most to least specific: known status codes, then a timeout, then any other
        // ApiException with its code, then the exception message, then the no-network text when
        // there is no message. Moving the generic ApiException line up would hide the specific
        // ones.
        return when {
            error is ApiException && error.code == 422 -> UiStrings.serverRejected
            error is ApiException && error.code == 403 -> UiStrings.aiTierDenied
            error is ApiException && error.code == 401 -> UiStrings.aiInvalidKey
            error is ApiException && error.code == 502 -> UiStrings.aiOffline
            error is SocketTimeoutException -> UiStrings.aiTimeout
            error is ApiException -> UiStrings.connCode(error.code)
            else -> error.message ?: UiStrings.aiNoNetwork
        }
    }

    // Кнопка шаблонов: достаём команду из текста перед курсором, либо из
    // выбранного источника, и подставляем шаблон.
    private fun handleTemplate() {
        // A command typed before the cursor, within MAX_AI_TEXT characters, comes first. The
        // selected source is scanned only when no command is typed there.
        val ic = currentInputConnection
        val before = ic?.getTextBeforeCursor(MAX_AI_TEXT, 0)?.toString().orEmpty()
        val cmd = Templates.extractCommand(before)
        if (cmd != null) {
            val template = Templates.find(settingsManager.templates(), cmd.command)
            if (template == null) {
                Toast.makeText(this, UiStrings.templateNotFound(cmd.command), Toast.LENGTH_SHORT).show()
                return
            }
            // typedLength lets applyTemplate remove the typed command from the field before
            // inserting the result.
            applyTemplate(template, cmd.typedLength, cmd.argument)
            return
        }

        val inline = selectedSource?.text
        if (inline.isNullOrBlank()) {
            Toast.makeText(this, UiStrings.templateTypeCommand, Toast.LENGTH_SHORT).show()
            return
        }

        // A command found in the selected source is applied with typedLength 0, because nothing in
        // the field has to be removed.
        val hit = Templates.commandIn(settingsManager.templates(), inline)
        val template = hit?.let { Templates.find(settingsManager.templates(), it.command) }
        if (template == null || hit == null) {
            Toast.makeText(this, UiStrings.templateSourceNoCommand, Toast.LENGTH_SHORT).show()
            return
        }
        applyTemplate(template, typedLength = 0, argument = hit.argument)
    }

    /**
     * Plain user templates are filled in locally and at once. Built-in and prompt templates go to
     * the server through runApplyTemplate with the argument and the length to remove.
     */
    private fun applyTemplate(template: MessageTemplate, typedLength: Int, argument: String = "") {
        // Обычный шаблон подставляем локально.
        if (!template.isBuiltin && !template.isPrompt) {
            replaceTypedCommand(typedLength, template.text)
            return
        }
        // Промпт-шаблоны и встроенные шаблоны — генерация на бэке.
        isLoadingAi = true
        serviceScope.launch { runApplyTemplate(template, argument, typedLength) }
    }

    // Убираем набранную в поле команду и вставляем результат вместо неё.
    internal fun replaceTypedCommand(typedLength: Int, text: String) {
        // Deletes typedLength characters before the cursor, then commits the text in their place.
        // Example: typedLength 5 removes the five characters just typed. This commit is not added
        // to the typed-character count.
        val ic = currentInputConnection ?: return
        if (typedLength > 0) ic.deleteSurroundingText(typedLength, 0)
        ic.commitText(text, 1)
        updateInputSnippet()
    }

    /**
     * Changes only the 502 and 403 messages for templates; every other failure gets the general AI
     * text.
     */
    internal fun describeTemplateFailure(error: Throwable): String {
        return when {
            error is ApiException && error.code == 502 -> UiStrings.templateServiceDown
            error is ApiException && error.code == 403 -> UiStrings.aiTierDenied
            else -> describeAiFailure(error)
        }
    }

    /** Открывает экран настроек приложения. */
    private fun openSettingsScreen() {
        // Launches closer than 700 ms apart are dropped. elapsedRealtime keeps counting even if
        // the wall clock changes.
        val now = SystemClock.elapsedRealtime()
        if (now - lastSettingsLaunchAt < 700) return
        lastSettingsLaunchAt = now
        val intent = Intent(this, SettingsActivity::class.java).apply {
            // NEW_TASK is needed from a service. CLEAR_TOP with SINGLE_TOP brings back a settings
            // screen that is already open instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
    }

    /**
     * Counts code points, not chars, for the typing statistics. Example: a single emoji stored as
     * two chars adds 1.
     */
    private fun commitTypedText(text: CharSequence, newCursorPosition: Int = 1) {
        currentInputConnection?.commitText(text, newCursorPosition)
        val chars = if (text.isEmpty()) 0 else Character.codePointCount(text, 0, text.length)
        if (chars > 0) settingsManager.addTypedChars(chars)
    }

    /**
     * Used for emoji and symbol variants: the committed text is counted as typed, then the snippet
     * and suggestions are refreshed.
     */
    private fun insertText(text: String) {
        commitTypedText(text)
        updateInputSnippet()
    }

    /**
     * Заменяет ВЕСЬ текст в поле ввода на данный.
     */
    internal fun replaceAllInput(text: String) {
        // Reads up to 10,000 characters on each side of the cursor and deletes what the reads
        // return, then commits the new text. Text outside that window stays in the field. The new
        // text is not added to the typed-character count.
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(10_000, 0)?.length ?: 0
        val after = ic.getTextAfterCursor(10_000, 0)?.length ?: 0
        if (before > 0 || after > 0) ic.deleteSurroundingText(before, after)
        ic.commitText(text, 1)
        updateInputSnippet()
    }

    /**
     * Feeds both the source snippet and the suggestion strip from one read of up to
     * INPUT_PREVIEW_LIMIT characters.
     */
    private fun updateInputSnippet() {
        // В нашем приложении текст поля не анализируем.
        if (isOwnAppInput) {
            suggestions = emptyList()
            return
        }
        val before = currentInputConnection
            ?.getTextBeforeCursor(INPUT_PREVIEW_LIMIT, 0)
            ?.toString()
            .orEmpty()
        // Example: "  Hello wor" gives the snippet "Hello wor" and the suggestion prefix "wor";
        // "Hi, " gives prefix "" and so the word-boundary path.
        val normalized = before.trim().ifEmpty { null }
        inputSnippet = normalized
        if (selectedSource?.type == SourceType.INPUT && normalized == null) {
            selectedSource = null
        }
        // Автоподсказка по буквам текущего слова перед курсором.
        val prefix = before.takeLastWhile { it.isLetter() }
        updateSuggestionsFor(prefix)
    }

    /** Для источника «ввод» берём актуальный текст перед курсором, сколько помещается в промпт ИИ. */
    private fun resolveSource(source: SourceSelection): SourceSelection {
        // Non-INPUT sources pass through unchanged. For INPUT, the field's text before the cursor
        // is read again, up to MAX_AI_TEXT and trimmed; if it is empty or cannot be read, the
        // given source is kept.
        if (source.type != SourceType.INPUT) return source
        val text = currentInputConnection
            ?.getTextBeforeCursor(MAX_AI_TEXT, 0)
            ?.toString()
            ?.trim()
            ?.ifEmpty { null }
            ?: return source

        return SourceSelection(SourceType.INPUT, text)
    }

    private fun toggleSource(source: SourceSelection) {
        val current = selectedSource
        selectedSource = when {
            // Tapping the selected INPUT chip deselects it even if the field changed since. Other
            // types deselect only when the text matches too. Example: clipboard "abc" selected,
            // then clipboard "abc" tapped, gives null.
            current?.type == source.type && (source.type == SourceType.INPUT || current?.text == source.text) -> null
            else -> resolveSource(source)
        }
    }

    /** Слово под курсором (последние буквы); пустая строка, если курсор не в слове. */
    internal fun currentWordPrefix(): String {
        // Reads 64 characters. Example: "hello wor" gives "wor", and "hello " gives "".
        val before = currentInputConnection
            ?.getTextBeforeCursor(64, 0)
            ?.toString()
            .orEmpty()
        return before.takeLastWhile { it.isLetter() }
    }

    /** Пересчитать подсказки по слову под курсором. */
    internal fun updateSuggestions() = updateSuggestionsFor(currentWordPrefix())

    private fun updateSuggestionsFor(prefix: String) {
        // Russian, English and symbol layouts use wordPredictor; other languages use their pack's
        // predictor, which may be absent.
        val predictor = predictorForCurrentLanguage()
        if (predictor == null) {
            // Nothing is computed, so a predictor that arrives later (the dictionary load) redoes this word.
            lastSuggestionPrefix = null
            pendingTypo = null
            // Нет предсказателя для текущего языка — подсказки не показываем.
            suggestions = emptyList()
            return
        }
        // An empty prefix means the cursor sits after a space, punctuation, or at the start. This
        // path is never cached, so every cursor move there recomputes.
        if (prefix.isEmpty()) {
            lastSuggestionPrefix = prefix
            pendingTypo = null
            // Граница слова (пробел/пунктуация): сначала исправление свежей опечатки,
            // иначе — предсказание следующего слова по биграммам.
            val correction = correctionCandidate(predictor)
            // Example: "teh " offers only the correction. "good " with no correction offers up to
            // three words that followed "good" in the bigrams.
            pendingTypo = correction
            suggestions = when {
                correction != null -> listOf(correction.corrected)
                else -> {
                    val prev = previousWordBeforeCursor()
                    if (prev != null) predictor.nextWords(prev, 3) else emptyList()
                }
            }
            return
        }
        // The same unfinished word skips the work, so repeated selection updates keep the strip
        // and the correction as they are.
        if (prefix == lastSuggestionPrefix) return // слово не изменилось — pendingTypo цел
        lastSuggestionPrefix = prefix
        pendingTypo = null
        // Up to four completions. A correction for a word of three or more letters, different from
        // it ignoring case, is moved or inserted to the front.
        val list = predictor.suggest(prefix, 4).toMutableList()
        // Автозамена: для слов от 3 букв лучший кандидат исправления идёт первым.
        if (prefix.length >= 3 && settingsManager.isAutocorrectEnabled) {
            val best = predictor.correctionFor(prefix)
            if (best != null && !best.equals(prefix, ignoreCase = true)) {
                // The zero boundary marks a correction of the word still under the cursor, so
                // applySuggestion deletes only the word and adds a space.
                pendingTypo = TypoFix(original = prefix, corrected = best, boundary = 0.toChar())
                list.removeAll { it.equals(best, ignoreCase = true) }
                list.add(0, best)
            }
        }
        suggestions = predictor.orderSuggestions(list)
    }

    /** Последнее слово перед курсором (без завершающей пунктуации) для биграмм. */
    private fun previousWordBeforeCursor(): String? {
        // Example: "Good morning, " gives "morning": the trailing space is trimmed, then the
        // non-letters, and the letters before the cursor are taken. Single letters give null.
        val before = currentInputConnection
            ?.getTextBeforeCursor(120, 0)
            ?.toString()
            .orEmpty()
            .trimEnd()
            .trimEnd { !it.isLetter() }
        val word = before.takeLastWhile { it.isLetter() }
        return word.lowercase().takeIf { it.length >= 2 }
    }

    /** Исправление слова, только что завершённого пробелом или пунктуацией. */
    private fun correctionCandidate(predictor: WordPredictor): TypoFix? {
        // Returns null when autocorrect is off, the text is shorter than two characters, the last
        // character is not whitespace or one of ". ! ? , ; :", or the finished word has fewer than
        // three letters.
        if (!settingsManager.isAutocorrectEnabled) return null
        val before = currentInputConnection
            ?.getTextBeforeCursor(80, 0)
            ?.toString()
            .orEmpty()
        if (before.length < 2) return null
        val boundary = before.last()
        if (!boundary.isWhitespace() && boundary !in ".!?,;:") return null
        val word = before.dropLast(1).takeLastWhile { it.isLetter() }
        if (word.length < 3) return null
        val spell = predictor.correctionFor(word) ?: return null
        return TypoFix(original = word, corrected = spell, boundary = boundary)
    }

    private fun isAutoCapContext(ic: InputConnection): Boolean {
        // Only the last four characters are passed to the rule. If the editor returns no text, the
        // position counts as auto-capital.
        val before = ic.getTextBeforeCursor(4, 0)?.toString() ?: return true
        return KeyboardTextRules.isAutoCapContext(before)
    }

    private fun maybeSyncTemplates() {
        // Waits until the device has a key: a sync without one is answered 401, which would wipe
        // the key that ensureApiKey is still registering.
        if (settingsManager.apiKey.isBlank()) return
        val now = System.currentTimeMillis()
        // At most one sync per TEMPLATE_SYNC_INTERVAL_MS. The time is saved before the request, so
        // field starts during the request do not launch another.
        if (now - settingsManager.lastTemplateSyncAt < TEMPLATE_SYNC_INTERVAL_MS) return
        settingsManager.lastTemplateSyncAt = now
        serviceScope.launch {
            val items = settingsManager.templates().map {
                KeyboardTemplateItem(command = it.command, text = it.text, is_prompt = it.isPrompt)
            }
            ApiClient.syncTemplates(items).onFailure {
                // A failed sync resets the time to zero, so the next field start retries.
                settingsManager.lastTemplateSyncAt = 0L
            }
        }
    }

    /**
     * True while a registration coroutine runs, so field starts during it do not register again.
     * It is reset after the request whether it succeeded or failed.
     */
    private var apiKeyRegistrationInFlight = false

    private fun ensureApiKey() {
        val keyInvalid = ApiClient.apiKeyInvalid
        // Nothing happens when a stored key exists and ApiClient has not marked it invalid.
        if (settingsManager.apiKey.isNotBlank() && !keyInvalid) return
        if (apiKeyRegistrationInFlight) return
        // An invalid key is discarded and the flag cleared before registering again, so a later
        // start does not throw away the new key.
        if (keyInvalid) {
            ApiClient.apiKeyInvalid = false
            settingsManager.apiKey = ""
        }
        apiKeyRegistrationInFlight = true
        // The base URL and device id are set before the call, so the registration goes to the
        // configured server under this device.
        ApiClient.baseUrl = settingsManager.serverUrl
        ApiClient.deviceId = settingsManager.deviceId
        serviceScope.launch {
            ApiClient.registerDevice().onSuccess { key ->
                if (key.isNotBlank()) {
                    settingsManager.apiKey = key
                    syncApiClient()
                }
            }
            apiKeyRegistrationInFlight = false
        }
    }

    private fun syncApiClient() {
        // ApiClient holds these as shared values, so this must run again after any change to the
        // stored key or server, as ensureApiKey does after registering.
        ApiClient.baseUrl = settingsManager.serverUrl
        ApiClient.apiKey = settingsManager.apiKey
        ApiClient.deviceId = settingsManager.deviceId
        ApiClient.deviceToken = settingsManager.deviceToken
    }

    private fun applySuggestion(word: String) {
        // Picking the offered correction rewrites the finished word and its boundary. Example:
        // "teh " with "the" picked deletes four characters and commits "the ". With the zero
        // boundary, "helo" and "hello" delete four and commit "hello ".
        val ic = currentInputConnection ?: return
        // Автозамена: стираем исходное слово + разделитель и вставляем
        // исправление, сохраняя границу, которую набрал пользователь.
        pendingTypo?.let { fix ->
            if (fix.corrected == word) {
                val deleteCount = fix.original.length + if (fix.boundary != 0.toChar()) 1 else 0
                ic.deleteSurroundingText(deleteCount, 0)
                val boundaryText = if (fix.boundary != 0.toChar()) fix.boundary.toString() else " "
                ic.commitText("${fix.corrected}$boundaryText", 1)
                pendingTypo = null
                suggestions = emptyList()
                updateInputSnippet()
                return
            }
        }
        // Any other pick replaces the letters before the cursor with the word and a space,
        // capitalized when the cursor position counts as auto-capital.
        val prefix = currentWordPrefix()
        val capitalize = isAutoCapContext(ic)
        if (prefix.isNotEmpty()) ic.deleteSurroundingText(prefix.length, 0)
        ic.commitText((if (capitalize) capitalizeFirst(word) else word) + " ", 1)
        suggestions = emptyList()
        updateInputSnippet()
    }

    private fun updateShiftVisual() {
        // Without a connection (or, in the own app, without a known value and a connection) the
        // display is left unchanged.
        val caretAutoCap = if (isOwnAppInput) {
            ownAppAutoCap ?: currentInputConnection?.let { isAutoCapContext(it) }?.also { ownAppAutoCap = it }
                ?: return
        } else {
            val ic = currentInputConnection ?: return
            isAutoCapContext(ic)
        }
        // Forced lowercase shows OFF even at a sentence start. A chosen Shift or Caps Lock shows
        // as itself, and otherwise an auto-capital caret shows ONCE.
        displayShift = when {
            forceLowercaseOnce -> ShiftState.OFF
            shiftState != ShiftState.OFF -> shiftState
            caretAutoCap -> ShiftState.ONCE
            else -> ShiftState.OFF
        }
    }

    private fun checkClipboard() {
        // В нашем приложении не берём буфер обмена как источник.
        if (isOwnAppInput) { clipboardSnippet = null; return }
        // Only the first clip item is checked. The length test uses the untrimmed text, so "  hi
        // " (six characters) becomes the snippet "hi".
        try {
            if (clipboardManager.hasPrimaryClip()) {
                val clip = clipboardManager.primaryClip
                if (clip != null && clip.itemCount > 0) {
                    val text = clip.getItemAt(0).text?.toString()
                    if (!text.isNullOrBlank() && text.length > 5) {
                        clipboardSnippet = text.trim()
                        return
                    }
                }
            }
            clipboardSnippet = null
        } catch (e: Exception) {
            clipboardSnippet = null
        }
    }

    // Получили геометрию клавиш — перестраиваем движок свайпа под неё.
    private fun onSwipeGeometry(keys: List<SwipeKey>) {
        // Skipped in the own app, with swipe off, for an empty key list, or for the same geometry
        // as last time, so repeated layout reports do not rebuild.
        if (isOwnAppInput) return // свайп выключен в своём приложении
        if (!settingsManager.isSwipeTypingEnabled) return
        if (keys.isEmpty() || keys == swipeKeys) return
        swipeKeys = keys
        buildSwipeEngine()
    }

    // Строим движок свайпа выбранного языка под текущую геометрию клавиш.
    // Словарь берём по языку раскладки: русский/английский — из asset'ов, остальные —
    // из скачанных языковых пакетов. Если словаря языка нет — не строим.
    internal fun buildSwipeEngine() {
        // Stops early for the own app, swipe off, no key geometry, a build already running, an
        // empty word list, or a controller already built for these keys and this language.
        if (isOwnAppInput) return // свайп выключен в своём приложении
        if (!settingsManager.isSwipeTypingEnabled) return
        if (swipeKeys.isEmpty() || swipeBuildInProgress) return
        // Symbol layouts have no languageId and are treated as Russian.
        val lang = currentLayout.languageId ?: "ru"
        // "ru" and "en" share the bundled words and get an empty list until the dictionary has
        // loaded; other languages read their downloaded pack from filesDir.
        val words = swipeWordsFor(lang)
        if (words.isEmpty()) return
        if (swipeBuiltForKeys == swipeKeys && swipeBuiltForLanguage == lang && swipeControllerState != null) return
        val keys = swipeKeys
        swipeBuildInProgress = true
        // The minimum swipe length is 24 dp in pixels. Example: at density 2.75 it is 66 px.
        val thresholdPx = 24f * resources.displayMetrics.density
        // keys is copied first, so the background build uses the geometry of this call even if
        // swipeKeys changes meanwhile.
        serviceScope.launch(Dispatchers.Default) {
            runBuildSwipeEngine(
                keys = keys,
                words = words,
                language = lang,
                minSwipeDistancePx = thresholdPx,
            )
        }
    }

    private fun loadSwipeWords(): List<WordEntry> {
        // Both asset files are parsed into one list. If either fails to open or parse, the whole
        // result is empty.
        return try {
            val base = assets.open("swipe/dictionary.txt").bufferedReader()
                .use { SwipeDictionary.parse(it.lineSequence()) }
            val forms = assets.open("swipe/dictionary_forms.txt").bufferedReader()
                .use { SwipeDictionary.parse(it.lineSequence()) }
            base + forms // один общий словарь
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Леммы из asset'а для предсказателя слов (строки с # пропускаются). */
    private fun loadLemmaWords(): Set<String> = try {
        // Each line is trimmed and lowercased; blank lines are skipped and duplicates merge in the
        // set. Any read failure gives an empty set.
        assets.open("swipe/dictionary_lemmas.txt").bufferedReader().use { reader ->
            reader.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { it.lowercase() }
                .toSet()
        }
    } catch (e: Exception) {
        emptySet()
    }

    private fun insertTopSwipeCandidate(candidates: List<String>) {
        // Only the best candidate is used, with a space after it, and it counts as typed text.
        val top = candidates.firstOrNull() ?: return
        val ic = currentInputConnection ?: return
        // Свайп печатает цельное слово: первая буква — по обычному правилу
        // авто-капитала (после точки/в начале поля — с заглавной).
        val capitalize = isAutoCapContext(ic)
        commitTypedText((if (capitalize) capitalizeFirst(top) else top) + " ")
    }

    // Система сменила IME-подтип. Если язык подтипа распознан по его тегу,
    // включаем его в настройках (если ещё не включён) и переключаем раскладку.
    override fun onCurrentInputMethodSubtypeChanged(newSubtype: InputMethodSubtype) {
        // Subtype tags the detector does not know, or that map to a layout without a language, are
        // ignored.
        super.onCurrentInputMethodSubtypeChanged(newSubtype)
        // Колбэк может прийти раньше onCreate — тогда settingsManager ещё не создан.
        if (!::settingsManager.isInitialized) return
        val detected = LanguageDetector.byLocale(newSubtype.languageTag) ?: return
        val lang = detected.languageId ?: return
        // The detected language is added to the enabled set if missing, so the check in
        // onStartInputView does not switch it back.
        if (lang !in settingsManager.enabledLanguages) {
            settingsManager.enabledLanguages = settingsManager.enabledLanguages + lang
        }
        currentLayout = detected
        rememberCurrentLanguage()
        refreshSuggestionsAfterLanguageChange()
    }

    /**
     * Слова для свайпа выбранного языка: для русского и английского — встроенные
     * asset'ы (после загрузки), для остальных — из языковых пакетов.
     */
    private fun swipeWordsFor(language: String): List<WordEntry> = when (language) {
        "ru", "en" -> if (bundledWordsLoaded) bundledWords else emptyList()
        else -> LanguagePacks.words(filesDir, language)
    }

    private fun rememberCurrentLanguage() {
        // Symbol layouts are never saved. The language is stored as the last used one and for the
        // current app's package, which may be null.
        val lang = currentLayout.languageId ?: return
        settingsManager.lastLanguage = lang
        settingsManager.rememberLanguageForApp(currentInputPackage, lang)
    }

    /** Язык, который пользователь ранее выбирал в этом приложении. */
    private fun rememberedLanguageForApp(enabled: Set<String>): KeyboardLayoutType? {
        // Null when nothing was saved for this app, the language has no layout, it is no longer
        // enabled, or it is already the current layout, so autoDetectLanguage never switches to
        // the same layout.
        val lang = settingsManager.languageForApp(currentInputPackage) ?: return null
        val type = KeyboardLayoutType.values().find { it.languageId == lang } ?: return null
        return type.takeIf { lang in enabled && it != currentLayout }
    }

    private fun predictorForCurrentLanguage(): WordPredictor? {
        val lang = currentLayout.languageId
        // Other languages use the pack predictor, which may be null; the caller then shows no
        // suggestions.
        if (lang != null && lang != "ru" && lang != "en") return LanguagePacks.predictor(filesDir, lang)
        return wordPredictor
    }

    private fun refreshSuggestionsAfterLanguageChange() {
        // Clearing the cache key makes the same word recompute with the new language's predictor.
        lastSuggestionPrefix = null
        updateSuggestions()
        buildSwipeEngine()
    }

    /**
     * Автоподбор языка при открытии поля ввода: по тексту перед курсором,
     * языковым подсказкам поля и языку, выбранному ранее в этом приложении.
     */
    private fun autoDetectLanguage(info: EditorInfo?) {
        // Uses up to AUTODETECT_TEXT characters before the cursor and the language codes of the
        // field's hint locales. The app's remembered language is only a fallback, and nothing
        // changes when neither gives a result.
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(AUTODETECT_TEXT, 0)?.toString()
        val hintLocales = info?.hintLocales?.let { list ->
            (0 until list.size()).map { list[it].language }
        }.orEmpty()
        val enabled = settingsManager.enabledLanguages
        val detected = LanguageDetector.detect(before, hintLocales, enabled, currentLayout)
            ?: rememberedLanguageForApp(enabled)
        if (detected != null) {
            currentLayout = detected
            rememberCurrentLanguage()
            refreshSuggestionsAfterLanguageChange()
        }
    }

    override fun onFinishInput() {
        super.onFinishInput()
        // The typed-character count is flushed each time a field closes, and again in onDestroy.
        settingsManager.flushTypedChars()
    }

    override fun onDestroy() {
        // The count is flushed before teardown, while settingsManager can still be used.
        settingsManager.flushTypedChars()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Cancelling the scope stops pending AI requests, dictionary loads, swipe builds and syncs
        // before the helpers are released.
        serviceScope.cancel()
        try { clipboardManager.removePrimaryClipChangedListener(clipboardListener) } catch (_: Exception) {}
        // Освобождаем диктофон, если он был создан.
        try { if (::voiceRecorder.isInitialized) voiceRecorder.release() } catch (_: Exception) {}
        // The store is cleared after the lifecycle has reached DESTROYED.
        store.clear()
        super.onDestroy()
    }

    /**
     * Limits shared by the source, preview and sync code.
     */
    private companion object {
        // Лимиты длины текста: более длинный текст обрезается перед отправкой
        // с предупреждением пользователю.
        const val MAX_AI_TEXT = 4000
        /**
         * Used only for place search, a quarter of MAX_AI_TEXT.
         */
        const val MAX_PLACES_TEXT = 1000
        /**
         * The window read for the source snippet and the word prefix in updateInputSnippet.
         */
        const val INPUT_PREVIEW_LIMIT = 80
        /**
         * Characters read before the cursor for language detection.
         */
        private const val AUTODETECT_TEXT = 40
        const val INPUT_SOURCE_LIMIT = 4000
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between template syncs.
         */
        const val TEMPLATE_SYNC_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
