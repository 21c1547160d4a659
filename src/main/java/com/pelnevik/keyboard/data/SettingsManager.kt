package com.pelnevik.keyboard.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnevik.keyboard.ui.UiStrings
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Настройки клавиатуры и приложения поверх SharedPreferences.
 * Каждое свойство читает и пишет хранилище напрямую, так что клавиатура, экран настроек и
 * служба чтения сообщений всегда видят одно и то же значение.
 */
class SettingsManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // --- Оформление и онбординг ---

    /** "system", "light" или "dark". */
    var themeMode: String
        get() = prefs.getString(KEY_THEME_MODE, DEFAULT_THEME_MODE) ?: DEFAULT_THEME_MODE
        set(value) = prefs.edit().putString(KEY_THEME_MODE, value).apply()

    var isOnboardingShown: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, value).apply()

    // --- Переключатели ---

    var isHapticEnabled: Boolean
        get() = prefs.getBoolean(KEY_HAPTIC_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_HAPTIC_ENABLED, value).apply()

    /** Сила отклика: 1, 2 или 3. */
    var hapticStrength: Int
        get() = prefs.getInt(KEY_HAPTIC_STRENGTH, DEFAULT_HAPTIC_STRENGTH)
        set(value) = prefs.edit().putInt(KEY_HAPTIC_STRENGTH, value).apply()

    var isAutoEmojiEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_EMOJI, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_EMOJI, value).apply()

    var isSwipeTypingEnabled: Boolean
        get() = prefs.getBoolean(KEY_SWIPE_TYPING, true)
        set(value) = prefs.edit().putBoolean(KEY_SWIPE_TYPING, value).apply()

    var isMessageCaptureEnabled: Boolean
        get() = prefs.getBoolean(KEY_MESSAGE_CAPTURE, true)
        set(value) = prefs.edit().putBoolean(KEY_MESSAGE_CAPTURE, value).apply()

    var isAutocorrectEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTOCORRECT, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTOCORRECT, value).apply()

    // --- Языки ---

    var enabledLanguages: Set<String>
        // getStringSet returns the stored instance, which must not be modified: copy it.
        get() = prefs.getStringSet(KEY_ENABLED_LANGUAGES, null)?.toSet() ?: DEFAULT_LANGUAGES
        set(value) = prefs.edit().putStringSet(KEY_ENABLED_LANGUAGES, value.toSet()).apply()

    /** Id последнего выбранного языка раскладки, null — ещё не выбирался. */
    var lastLanguage: String?
        get() = prefs.getString(KEY_LAST_LANGUAGE, null)
        set(value) = prefs.edit().putString(KEY_LAST_LANGUAGE, value).apply()

    /** Запоминает язык для приложения [packageName]; без пакета ничего не хранится. */
    fun rememberLanguageForApp(packageName: String?, language: String) {
        if (packageName.isNullOrBlank()) return
        prefs.edit().putString(KEY_APP_LANGUAGE_PREFIX + packageName, language).apply()
    }

    fun languageForApp(packageName: String?): String? {
        if (packageName.isNullOrBlank()) return null
        return prefs.getString(KEY_APP_LANGUAGE_PREFIX + packageName, null)
    }

    // --- ИИ ---

    var defaultTone: String
        get() = prefs.getString(KEY_DEFAULT_TONE, null) ?: UiStrings.toneBusiness
        set(value) = prefs.edit().putString(KEY_DEFAULT_TONE, value).apply()

    /** "yandex", "google" или "duckduckgo". */
    var searchEngine: String
        get() = prefs.getString(KEY_SEARCH_ENGINE, DEFAULT_SEARCH_ENGINE) ?: DEFAULT_SEARCH_ENGINE
        set(value) = prefs.edit().putString(KEY_SEARCH_ENGINE, value).apply()

    fun customStyles(): List<CustomStyle> = readArray(KEY_CUSTOM_STYLES) { item ->
        CustomStyle(item.optString("title"), item.optString("prompt"))
    }

    fun saveCustomStyles(styles: List<CustomStyle>) = writeArray(KEY_CUSTOM_STYLES, styles) {
        JSONObject().put("title", it.title).put("prompt", it.prompt)
    }

    fun toneUsage(): Map<String, Int> = readCounts(KEY_TONE_USAGE)

    fun recordToneUsage(name: String) = incrementCount(KEY_TONE_USAGE, name)

    fun languageUsage(): Map<String, Int> = readCounts(KEY_LANGUAGE_USAGE)

    fun recordLanguageUsage(code: String) = incrementCount(KEY_LANGUAGE_USAGE, code)

    // --- Сервер и устройство ---

    /** Адрес API без завершающего "/": к нему дописываются пути вида "/device/status". */
    var serverUrl: String
        get() = (prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL).trim().removeSuffix("/")
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    var apiKey: String
        get() = prefs.getString(KEY_API_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_API_KEY, value).apply()

    /** Постоянный id установки: создаётся при первом чтении и дальше не меняется. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    var deviceToken: String
        get() = prefs.getString(KEY_DEVICE_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()

    /** Первое зарегистрированное устройство — владелец; статус с сервера это уточняет. */
    var isOwnerDevice: Boolean
        get() = prefs.getBoolean(KEY_OWNER_DEVICE, true)
        set(value) = prefs.edit().putBoolean(KEY_OWNER_DEVICE, value).apply()

    // --- Тариф и подписка ---

    var proUntil: String
        get() = prefs.getString(KEY_PRO_UNTIL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PRO_UNTIL, value).apply()

    /** Последний известный тариф: "free" или "pro". */
    var userTier: String
        get() = prefs.getString(KEY_USER_TIER, DEFAULT_TIER) ?: DEFAULT_TIER
        set(value) = prefs.edit().putString(KEY_USER_TIER, value).apply()

    var recoveryCode: String
        get() = prefs.getString(KEY_RECOVERY_CODE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_RECOVERY_CODE, value).apply()

    var recoveryCodeConfirmed: Boolean
        get() = prefs.getBoolean(KEY_RECOVERY_CODE_CONFIRMED, false)
        set(value) = prefs.edit().putBoolean(KEY_RECOVERY_CODE_CONFIRMED, value).apply()

    /** Токен неоплаченной ещё покупки, по нему проверяется оплата. */
    var pendingClaimToken: String
        get() = prefs.getString(KEY_PENDING_CLAIM_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PENDING_CLAIM_TOKEN, value).apply()

    // --- Шаблоны ---

    var botLinked: Boolean
        get() = prefs.getBoolean(KEY_BOT_LINKED, false)
        set(value) = prefs.edit().putBoolean(KEY_BOT_LINKED, value).apply()

    /** Время последней синхронизации шаблонов, мс; 0 — ещё не было. */
    var lastTemplateSyncAt: Long
        get() = prefs.getLong(KEY_LAST_TEMPLATE_SYNC_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_TEMPLATE_SYNC_AT, value).apply()

    /** Свои шаблоны, только прошедшие [Templates.sanitize]. */
    fun templates(): List<MessageTemplate> = Templates.sanitize(
        readArray(KEY_TEMPLATES) { item ->
            MessageTemplate(item.optString("command"), item.optString("text"), item.optBoolean("is_prompt"))
        }
    )

    fun saveTemplates(templates: List<MessageTemplate>) =
        writeArray(KEY_TEMPLATES, Templates.sanitize(templates)) {
            JSONObject().put("command", it.command).put("text", it.text).put("is_prompt", it.isPrompt)
        }

    // --- Счётчик символов ---

    val typedChars: Long
        get() = TypedCharacterStore.read(context)

    fun addTypedChars(count: Int) {
        TypedCharacterStore.add(context, count)
    }

    fun flushTypedChars() = TypedCharacterStore.flush(context)

    // --- Разделы экрана настроек ---

    /** Раскрыт ли раздел [id]: сохранённое состояние действует час ([SectionState.TTL_MS]). */
    fun isSectionExpanded(id: String, defaultExpanded: Boolean): Boolean = SectionState.resolve(
        savedExpanded = prefs.getBoolean(KEY_SECTION_PREFIX + id, defaultExpanded),
        savedAt = prefs.getLong(KEY_SECTION_PREFIX + id + SECTION_AT_SUFFIX, 0L),
        now = System.currentTimeMillis(),
        fallback = defaultExpanded,
    )

    fun setSectionExpanded(id: String, expanded: Boolean) {
        prefs.edit()
            .putBoolean(KEY_SECTION_PREFIX + id, expanded)
            .putLong(KEY_SECTION_PREFIX + id + SECTION_AT_SUFFIX, System.currentTimeMillis())
            .apply()
    }

    // --- Сбросы ---

    /** Пять переключателей возвращаются к значениям по умолчанию. */
    fun resetToggles() = remove(KEY_HAPTIC_ENABLED, KEY_AUTO_EMOJI, KEY_SWIPE_TYPING, KEY_MESSAGE_CAPTURE, KEY_AUTOCORRECT)

    fun resetLanguages() = remove(KEY_ENABLED_LANGUAGES)

    fun resetAiSettings() = remove(KEY_DEFAULT_TONE, KEY_SEARCH_ENGINE)

    /** Все настройки и кэш тарифа — к значениям по умолчанию; id, ключи, коды и шаблоны остаются. */
    fun resetSettings() {
        resetToggles()
        resetLanguages()
        resetAiSettings()
        remove(KEY_THEME_MODE, KEY_HAPTIC_STRENGTH, KEY_USER_TIER, KEY_PRO_UNTIL)
    }

    // --- Хранение ---

    private fun remove(vararg keys: String) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    /** Unreadable JSON counts as an empty list. */
    private fun <T> readArray(key: String, parse: (JSONObject) -> T): List<T> = try {
        val array = JSONArray(prefs.getString(key, null) ?: "[]")
        (0 until array.length()).map { parse(array.getJSONObject(it)) }
    } catch (_: Exception) {
        emptyList()
    }

    private fun <T> writeArray(key: String, items: List<T>, toJson: (T) -> JSONObject) {
        val array = JSONArray()
        items.forEach { array.put(toJson(it)) }
        prefs.edit().putString(key, array.toString()).apply()
    }

    private fun readCounts(key: String): Map<String, Int> = try {
        val json = JSONObject(prefs.getString(key, null) ?: "{}")
        json.keys().asSequence().associateWith { json.optInt(it) }
    } catch (_: Exception) {
        emptyMap()
    }

    private fun incrementCount(key: String, name: String) {
        val counts = readCounts(key).toMutableMap()
        counts[name] = (counts[name] ?: 0) + 1
        prefs.edit().putString(key, JSONObject(counts).toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "aikeyboard_settings"

        const val DEFAULT_THEME_MODE = "system"
        const val DEFAULT_HAPTIC_STRENGTH = 2
        const val DEFAULT_SEARCH_ENGINE = "yandex"
        const val DEFAULT_TIER = "free"
        const val DEFAULT_SERVER_URL = "https://keyboard-api.example/api/v1"
        val DEFAULT_LANGUAGES = setOf("ru", "en")

        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_ONBOARDING_SHOWN = "onboarding_shown"
        const val KEY_HAPTIC_ENABLED = "haptic_enabled"
        const val KEY_HAPTIC_STRENGTH = "haptic_strength"
        const val KEY_AUTO_EMOJI = "auto_emoji"
        const val KEY_SWIPE_TYPING = "swipe_typing"
        const val KEY_MESSAGE_CAPTURE = "message_capture"
        const val KEY_AUTOCORRECT = "autocorrect"
        const val KEY_ENABLED_LANGUAGES = "enabled_languages"
        const val KEY_LAST_LANGUAGE = "last_language"
        const val KEY_APP_LANGUAGE_PREFIX = "app_language_"
        const val KEY_DEFAULT_TONE = "default_tone"
        const val KEY_SEARCH_ENGINE = "search_engine"
        const val KEY_CUSTOM_STYLES = "custom_styles"
        const val KEY_TONE_USAGE = "tone_usage"
        const val KEY_LANGUAGE_USAGE = "language_usage"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_API_KEY = "api_key"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_OWNER_DEVICE = "owner_device"
        const val KEY_PRO_UNTIL = "pro_until"
        const val KEY_USER_TIER = "user_tier"
        const val KEY_RECOVERY_CODE = "recovery_code"
        const val KEY_RECOVERY_CODE_CONFIRMED = "recovery_code_confirmed"
        const val KEY_PENDING_CLAIM_TOKEN = "pending_claim_token"
        const val KEY_BOT_LINKED = "bot_linked"
        const val KEY_LAST_TEMPLATE_SYNC_AT = "last_template_sync_at"
        const val KEY_TEMPLATES = "templates"
        const val KEY_SECTION_PREFIX = "section_"
        const val SECTION_AT_SUFFIX = "_at"
    }
}
