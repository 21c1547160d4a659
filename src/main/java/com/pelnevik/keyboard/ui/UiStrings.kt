/*
 * Supplies every user-visible text of the keyboard and its settings as a Russian/English pair,
 * choosing one through the private tr helper each time a value is read. Nearly all members are
 * custom getters or functions rather than stored values, so nothing is cached: a change of the
 * default locale shows up on the next read, while text already taken by a caller stays in the old
 * language. Any primary language other than English, for example German, yields the Russian text.
 * The formatting functions only insert caller-supplied values into both variants. The
 * language-name lookup returns an entry from its English table under an English locale and
 * otherwise returns the caller's fallback unchanged; a code missing from the table, or written in
 * a different case from its lowercase keys, also returns the fallback.
 */
package com.pelnevik.keyboard.ui

import java.util.Locale

// Двуязычные строки интерфейса: RU/EN выбираются по системной локали.
object UiStrings {

    // Сравнивается только основной язык локали, поэтому en-GB/en-US тоже дают английский.
    private fun tr(ru: String, en: String) =
        if (Locale.getDefault().language.equals("en", true)) en else ru

    /** Английские названия языков клавиатуры по ISO-коду. */
    private val EN_LANGUAGE_NAMES = mapOf(
        "ru" to "Russian", "en" to "English", "es" to "Spanish", "de" to "German",
        "fr" to "French", "it" to "Italian", "pt" to "Portuguese", "tr" to "Turkish",
        "pl" to "Polish", "uk" to "Ukrainian", "be" to "Belarusian", "kk" to "Kazakh",
        "uz" to "Uzbek", "ky" to "Kyrgyz", "tg" to "Tajik", "tk" to "Turkmen",
        "az" to "Azerbaijani", "hy" to "Armenian", "ka" to "Georgian",
        "ro" to "Romanian", "lv" to "Latvian", "lt" to "Lithuanian",
        "et" to "Estonian", "tt" to "Tatar", "zh" to "Chinese", "ja" to "Japanese",
        "ko" to "Korean", "ar" to "Arabic", "hi" to "Hindi", "he" to "Hebrew"
    )

    // === Настройки ===
    val settingsTitle: String get() = tr("Настройки PelneVik", "PelneVik Settings")
    /**
     * Both arguments are identical, so the locale check has no visible effect here; giving the
     * Russian argument different text is enough to localise it.
     */
    val devModeTitle: String get() = tr("PelneVik ⚙️ [DEV-MODE]", "PelneVik ⚙️ [DEV-MODE]")
    val devModeUnlocked: String get() = tr("🔓 Режим разработчика активирован!", "🔓 Developer mode enabled!")

    /**
     * Category headings such as this one, apiCategory, hapticsCategory, aiCategory and
     * togglesCategory are section titles for the settings texts declared after each of them.
     */
    val systemCategory: String get() = tr("Системная интеграция", "System integration")
    val enableKeyboard: String get() = tr("Включить клавиатуру в системе", "Enable the keyboard")
    /**
     * The Sub suffix marks a secondary line for the property of the same stem, as accessibilitySub
     * does for accessibility.
     */
    val enableKeyboardSub: String get() = tr("Открыть настройки методов ввода Android", "Open Android input settings")
    val accessibility: String get() = tr("Авточтение чатов (Accessibility)", "Auto-read chats (Accessibility)")
    val accessibilitySub: String get() = tr("Позволяет предлагать ответы без ручного копирования", "Suggests replies without manual copying")

    val apiCategory: String get() = tr("Подключение к API-серверу", "API server connection")
    val tariffCurrent: String get() = tr("Ваш текущий тариф:", "Your current plan:")
    val tariffPro: String get() = tr("Тариф PRO ✨", "PRO plan ✨")
    val tariffStart: String get() = tr("Тариф START 🚀", "START plan 🚀")
    val enableStart: String get() = tr("Включить START", "Switch to START")
    val enablePro: String get() = tr("Включить PRO", "Switch to PRO")
    /**
     * The price is written into both variants and is not a parameter; subscriptionHint,
     * subscriptionMonth and subscriptionYear embed prices the same way, so a price change means
     * editing each of these strings by hand.
     */
    val goPro: String get() = tr("Перейти на PRO (100 ₽)", "Upgrade to PRO (100 ₽)")
    val activeUnlimited: String get() = tr("Активен безлимит", "Unlimited active")
    /**
     * proBenefits and startBenefits describe the plans as fixed prose; nothing in this object
     * derives them from the features actually enabled.
     */
    val proBenefits: String get() = tr(
        "Вам доступно всё: Whisper STT без ограничений, Smart Reply, стили, шаблоны-промпты, поиск и AI-секретарь в Telegram.",
        "Everything is included: unlimited Whisper STT, Smart Reply, styles, prompt templates, web search and the Telegram AI secretary."
    )
    val startBenefits: String get() = tr(
        "Вам доступны: проверка орфографии и пунктуации, перевод, быстрые ответы и шаблоны команд.",
        "Included: spelling and punctuation check, translation, quick replies and command templates."
    )
    val tierChangeTitle: String get() = tr("Смена тарифа", "Plan change")

    val hapticsCategory: String get() = tr("Тактильный отклик (Haptics)", "Haptic feedback")
    val hapticsLabel: String get() = tr("Виброотклик при нажатии клавиш", "Vibration on key press")
    /**
     * Ends with a colon in both languages; the number itself is produced by hapticsStrengthSummary
     * further down.
     */
    val hapticsStrength: String get() = tr("Сила вибрации:", "Vibration strength:")

    val aiCategory: String get() = tr("Настройки AI и стили", "AI and style settings")
    val autoEmoji: String get() = tr("Авто-эмодзи при диктовке (Whisper)", "Auto-emoji for dictation (Whisper)")

    val togglesCategory: String get() = tr("Переключатели", "Toggles")
    /**
     * Refers to the Toggles block by its title, so it has to follow togglesCategory if that
     * heading is reworded.
     */
    val hapticsOff: String get() = tr("Включите вибрацию в блоке «Переключатели»", "Enable vibration in the Toggles block")
    val customStyleTitleLabel: String get() = tr("Название стиля", "Style name")
    val customStyleTitlePlaceholder: String get() = tr("Например: Дружелюбный продавец", "e.g. Friendly seller")
    val customPromptLabel: String get() = tr("Промпт стиля (опционально)", "Style prompt (optional)")
    val customPromptPlaceholder: String get() = tr("Например: Отвечай саркастично, но с юмором", "e.g. Reply with light sarcasm")
    /**
     * Quotes the webSearch action label in both languages; renaming that action leaves this text
     * out of date unless it is edited too.
     */
    val searchEngineLabel: String get() = tr("Поисковик для кнопки «Найти в интернете»:", "Search engine for “Search the web”:")
    val swipeTyping: String get() = tr("Свайп-набор (скольжение по клавишам)", "Swipe typing")
    val messageCapture: String get() = tr(
        "Перехват сообщений из мессенджеров",
        "Message capture from messengers"
    )
    val autocorrect: String get() = tr("Автозамена опечаток", "Typo correction")
    val languagesTitle: String get() = tr("Языки ввода", "Input languages")
    /**
     * dictionaryInstalled, dictionaryMissing and dictionaryLoading form the set of dictionary
     * status texts; the action labels follow in dictionaryDownload, dictionaryRemove and
     * dictionaryUpdate.
     */
    val dictionaryInstalled: String get() = tr("Словарь загружен", "Dictionary installed")
    val dictionaryMissing: String get() = tr("Словарь не загружен", "Dictionary not installed")
    val dictionaryLoading: String get() = tr("Загрузка…", "Downloading…")
    val dictionaryDownload: String get() = tr("Загрузить", "Download")
    /**
     * Same words in both languages as deleteStyle and yesDelete; they are separate properties, so
     * rewording one label does not change the others.
     */
    val dictionaryRemove: String get() = tr("Удалить", "Remove")
    val dictionaryUpdate: String get() = tr("Обновить", "Update")
    val dictionaryUpToDate: String get() = tr("Словарь уже актуален", "The dictionary is already up to date")
    val dictionaryDownloaded: String get() = tr("Словарь загружен — подсказки и свайп работают", "Dictionary installed - suggestions and swipe are ready")
    val dictionaryRemoved: String get() = tr("Словарь удалён", "Dictionary removed")
    /**
     * A single failure text that carries no reason or code, unlike connCode, which embeds the
     * number it receives.
     */
    val dictionaryFailed: String get() = tr(
        "Не удалось скачать словарь. Проверьте интернет и попробуйте ещё раз.",
        "Could not download the dictionary. Check your connection and try again."
    )
    val resetSection: String get() = tr("Сбросить раздел", "Reset section")
    val enableKeyboardWarning: String get() = tr(
        "Клавиатура не включена: откройте системные настройки и разрешите PelneVik — без этого ввод не работает.",
        "The keyboard is off: enable PelneVik in system settings, otherwise typing will not work."
    )
    val accessibilityWarning: String get() = tr(
        "Спец. возможности выключены: подсказки из мессенджеров не работают.",
        "Accessibility is off: messenger suggestions will not work."
    )
    val attention: String get() = tr("Внимание", "Attention")
    /**
     * Shares its Russian word with dictionaryUpdate but not its English one ("Refresh" versus
     * "Update"), so swapping the two properties only becomes visible under an English locale.
     */
    val refreshStatus: String get() = tr("Обновить", "Refresh")
    val resetSettings: String get() = tr("Сброс", "Reset")
    val resetDone: String get() = tr("Настройки сброшены", "Settings have been reset")
    val connectedViaBot: String get() = tr("Подключено через бота владельца", "Connected through the owner's bot")
    /**
     * Starts in lowercase in both languages, as does connectionOkSummary, unlike the
     * sentence-style texts around them.
     */
    val connectionNoneSummary: String get() = tr("не подключено", "not connected")
    val connectionOkSummary: String get() = tr("подключено", "connected")
    /**
     * The top of the scale, 3, is literal text, and strength is printed unchanged with no range
     * check: 2 gives "Strength 2 of 3" or "Сила 2 из 3". Keeping the value on that scale is the
     * caller's job.
     */
    fun hapticsStrengthSummary(strength: Int): String = tr("Сила $strength из 3", "Strength $strength of 3")
    /**
     * The text states a rule, that at least one input language stays enabled; nothing in this
     * object checks it.
     */
    val languagesHint: String get() = tr(
        "Глобус 🌐 переключает только включённые языки. Хотя бы один должен остаться.",
        "The 🌐 globe cycles only enabled languages. At least one must stay enabled."
    )
    val autocorrectHint: String get() = tr(
        "Показывать исправление слова в ленте подсказок; замена — по нажатию.",
        "Offer a fix for a mistyped word in the suggestion strip; tap to replace."
    )
    val messageCaptureHint: String get() = tr(
        "Читать входящие в Telegram, VK и других мессенджерах, чтобы предлагать ответы. Выключите — клавиатура не будет читать переписку.",
        "Read incoming messages in Telegram, VK and other messengers to suggest replies. Turn off and the keyboard will not read your chats."
    )
    /**
     * themeSystem, themeLight and themeDark are the three choice labels under this heading;
     * themeHint names the system choice as the default.
     */
    val themeTitle: String get() = tr("Тема оформления", "Appearance")
    val themeSystem: String get() = tr("Как в системе", "System")
    val themeLight: String get() = tr("Светлая", "Light")
    val themeDark: String get() = tr("Тёмная", "Dark")
    val themeHint: String get() = tr(
        "По умолчанию — как в системе. Выбор применяется к клавиатуре и настройкам.",
        "Defaults to the system setting. Applies to the keyboard and settings."
    )
    /**
     * Heading for the character counter, whose texts are counterSummary, counterNext, counterStep
     * and counterMax together with literaryMilestones.
     */
    val counterTitle: String get() = tr("🖨 Пишущая машинка", "🖨 Typewriter")

    /**
     * Built anew on every read because each title goes through tr, so the list follows the current
     * locale, and a copy a caller keeps keeps its language. Its twelve thresholds rise from 0 to
     * 2967000, so any non-negative count is at or above the first entry. For example, 40000 lies
     * between The Little Prince at 30000 and Mumu at 50000.
     */
    val literaryMilestones: List<LiteraryMilestone>
        get() = listOf(
            LiteraryMilestone(0, tr("Чистый лист", "Blank page")),
            LiteraryMilestone(5000, tr("Дао дэ цзин", "Tao Te Ching")),
            LiteraryMilestone(10000, tr("Сказка о рыбаке и рыбке", "The Tale of the Fisherman and the Fish")),
            LiteraryMilestone(30000, tr("Маленький принц", "The Little Prince")),
            LiteraryMilestone(50000, tr("Муму", "Mumu")),
            LiteraryMilestone(165000, tr("Евгений Онегин", "Eugene Onegin")),
            LiteraryMilestone(210000, tr("Капитанская дочка", "The Captain's Daughter")),
            LiteraryMilestone(730000, tr("Сон в красном тереме", "Dream of the Red Chamber")),
            LiteraryMilestone(749000, tr("Мастер и Маргарита", "The Master and Margarita")),
            LiteraryMilestone(1070000, tr("Преступление и наказание", "Crime and Punishment")),
            LiteraryMilestone(1200000, tr("Дон Кихот", "Don Quixote")),
            LiteraryMilestone(2967000, tr("Война и мир", "War and Peace"))
        )

    /**
     * Both values arrive ready-made: total is an already formatted string and pages a number from
     * the caller, so no page arithmetic happens here. counterSummary("12 000", 6) gives "12 000
     * characters. That's ~6 book pages; the typewriter isn't tired."
     */
    fun counterSummary(total: String, pages: Long) = tr(
        "$total символов. Это ~$pages страниц книги; машинка не устала.",
        "$total characters. That's ~$pages book pages; the typewriter isn't tired."
    )

    /**
     * Word order differs: Russian puts the title first and English the remaining count first,
     * which works because both placeholders are interpolated by name. counterNext("Mumu", "10
     * 000") gives "10 000 characters to go until “Mumu”".
     */
    fun counterNext(title: String, remaining: String) = tr(
        "До «$title» осталось $remaining символов",
        "$remaining characters to go until “$title”"
    )

    /**
     * Names the same book as the last and largest milestone, 2967000, so a change to the final
     * entry of literaryMilestones should be mirrored here.
     */
    val counterMax: String get() = tr(
        "Вы перепечатали «Войну и мир». Дальше — только бессмертие.",
        "You have retyped War and Peace. Only immortality remains."
    )

    /**
     * A null count selects the short form without the approximate figure; otherwise " · ≈count" is
     * appended. counterStep("Mumu", null) gives "Level: “Mumu”", and counterStep("Mumu", "52 000")
     * gives "Level: “Mumu” · ≈52 000". Each branch calls tr separately, so both follow the locale.
     */
    fun counterStep(title: String, count: String?) = if (count == null) {
        tr("Ступень: «$title»", "Level: “$title”")
    } else {
        tr("Ступень: «$title» · ≈$count", "Level: “$title” · ≈$count")
    }

    // === Быстрые действия ленты ===
    val fix: String get() = tr("Исправить текст", "Fix text")
    val smartReply: String get() = tr("Быстрый ответ", "Smart Reply")
    val webSearch: String get() = tr("Найти в интернете", "Search the web")
    val place: String get() = tr("Место", "Place")
    val translate: String get() = tr("Перевод", "Translate")
    val style: String get() = tr("Стилизация", "Style")
    /**
     * Short label for the action strip; settingsTitle at the top of the object is the longer
     * screen heading.
     */
    val settings: String get() = tr("Настройки", "Settings")

    // === Источники ===
    val bufferEmpty: String get() = tr("Буфер пуст", "Clipboard empty")
    val inputField: String get() = tr("Поле ввода", "Input field")
    val voice: String get() = tr("Голос", "Voice")
    /**
     * Compact form for narrow places; recordingStarted further down is the full status message for
     * the same event.
     */
    val recordingShort: String get() = tr("Запись…", "Recording…")

    // === Заголовки листов ассистента ===
    val toneTitle: String get() = tr("🎭 Выберите тон сообщения", "🎭 Choose the message tone")
    /**
     * Ends with "Translate into" and no target language, so the text is incomplete on its own;
     * translatedTo reports the finished translation.
     */
    val translateTitle: String get() = tr("🌐 Перевести текст на", "🌐 Translate into")
    val smartReplyTitle: String get() = tr("💡 Варианты быстрого ответа", "💡 Quick reply options")
    val emojiTitle: String get() = tr("😊 Эмодзи", "😊 Emoji")
    val placesTitle: String get() = tr("📍 Выберите место", "📍 Choose a place")
    val close: String get() = tr("Закрыть", "Close")
    val edit: String get() = tr("Изменить", "Edit")

    /** Управление личными стилями. */
    val myStyles: String get() = tr("Мои стили", "My styles")
    val addStyle: String get() = tr("Добавить стиль", "Add style")
    val openStyles: String get() = tr("Открыть", "Open")
    val noStyles: String get() = tr("Стилей пока нет", "No styles yet")
    /**
     * The cap of 10 is literal text in both variants, not a parameter, unlike templateCharsUsed
     * and templateTruncated, which receive their limit; changing the style cap means editing this
     * string by hand.
     */
    val styleLimitReached: String get() = tr("Можно до 10 стилей", "Up to 10 styles")
    val deleteStyle: String get() = tr("Удалить", "Delete")

    /** Экран создания/редактирования стиля. */
    val newStyle: String get() = tr("Новый стиль", "New style")
    /**
     * The English text matches the style property but the Russian differs, so the two are not
     * interchangeable under a Russian locale.
     */
    val editStyle: String get() = tr("Стиль", "Style")
    val styleSaved: String get() = tr("Стиль сохранён", "Style saved")
    val styleDeleted: String get() = tr("Стиль удалён", "Style deleted")
    /**
     * The 40 here must agree with the 40 in styleTitleTooLong, and the 500 in stylePromptLimit
     * with stylePromptTooLong; each number is written into both language variants, so four places
     * per limit.
     */
    val styleTitleLimit: String get() = tr("До 40 символов", "Up to 40 characters")
    val styleTitleRequired: String get() = tr("Укажите название — по нему стиль выбирается в списке", "Enter a name — the style is picked by it")
    val stylePromptLimit: String get() = tr("До 500 символов", "Up to 500 characters")

    /** Предупреждения об обрезке текста при сохранении. */
    val styleTitleTooLong: String get() = tr(
        "Название длиннее 40 символов — лишнее обрежется при сохранении",
        "The name is longer than 40 characters — it will be trimmed on save"
    )
    val stylePromptTooLong: String get() = tr(
        "Промпт длиннее 500 символов — лишнее обрежется при сохранении",
        "The prompt is longer than 500 characters — it will be trimmed on save"
    )
    /**
     * Quotes three button labels that exist as the save, back and done properties; relabelling any
     * of those buttons leaves this hint out of date.
     */
    val styleSaveHint: String get() = tr(
        "Текст сохраняется по кнопке «Сохранить», «Назад» или «Готово» — во время набора ничего не отправляется.",
        "The text is saved by “Save”, “Back” or “Done” — nothing is sent while you type."
    )

    /** Подтверждение удаления — необратимое действие. */
    val confirmDeleteTitle: String get() = tr("Удалить стиль?", "Delete the style?")

    /**
     * The name is inserted unchanged inside quotes, and nothing here checks it, so an empty name
     * yields empty quotes. confirmDeleteStyle("Seller") gives "The style “Seller” will be deleted.
     * This cannot be undone."
     */
    fun confirmDeleteStyle(name: String) = tr(
        "Стиль «$name» будет удалён. Это действие нельзя отменить.",
        "The style “$name” will be deleted. This cannot be undone."
    )

    val yesDelete: String get() = tr("Удалить", "Delete")
    val save: String get() = tr("Сохранить", "Save")
    val cancel: String get() = tr("Отмена", "Cancel")
    val back: String get() = tr("Назад", "Back")
    val choose: String get() = tr("Выбрать", "Choose")

    /** Блок подписки PRO. */
    val subscriptionTitle: String get() = tr("Подписка PRO", "PRO subscription")
    /**
     * One of three identical "Open" properties, together with openStyles and templatesOpen; they
     * are independent values, so changing one leaves the others as they are.
     */
    val subscriptionOpen: String get() = tr("Открыть", "Open")
    val subscriptionHint: String get() = tr(
        "PRO привязан к устройству: 100 ₽ в месяц или 1000 ₽ в год. Telegram не нужен.",
        "PRO is bound to the device: 100 ₽/month or 1000 ₽/year. No Telegram needed."
    )
    val subscriptionActive: String get() = tr("PRO активен", "PRO active")
    /**
     * Reads as the START plan label rather than as "inactive", so a subscription without PRO is
     * presented as the START plan.
     */
    val subscriptionInactive: String get() = tr("Тариф START", "START plan")

    /**
     * The date string is inserted exactly as passed, so its format and language are the caller's;
     * promoActivated takes its date the same way.
     */
    fun subscriptionUntil(date: String): String =
        tr("PRO до $date", "PRO until $date")

    val subscriptionMonth: String get() = tr("1 месяц — 100 ₽", "1 month — 100 ₽")
    val subscriptionYear: String get() = tr("1 год — 1000 ₽", "1 year — 1000 ₽")
    /**
     * Button text for a manual payment check; subscriptionPaid and subscriptionPending are the two
     * outcome texts, and subscriptionLinkError covers a failed order.
     */
    val subscriptionCheckPayment: String get() = tr("Я оплатил — проверить", "I paid — check")
    val subscriptionPaid: String get() = tr("Оплата получена, PRO активирован", "Payment received, PRO activated")
    val subscriptionPending: String get() = tr("Оплата ещё не пришла. Попробуйте через минуту.", "Payment not received yet. Try again in a minute.")
    val subscriptionLinkError: String get() = tr("Не удалось создать заказ на оплату", "Could not create the payment order")

    /**
     * Код восстановления PRO: переносит подписку на новое устройство
     * после переустановки или замены телефона.
     */
    val subscriptionRecoveryTitle: String get() = tr("Код восстановления", "Recovery code")
    val subscriptionRecoveryHint: String get() = tr(
        "Сохраните код: он переносит PRO на новый телефон после переустановки или поломки.",
        "Save the code: it moves PRO to a new phone after reinstall or replacement."
    )
    /**
     * Placeholder text shown in place of a recovery code; by its wording, a code exists only after
     * the first payment.
     */
    val subscriptionRecoveryEmpty: String get() = tr("Появится после первой оплаты", "Appears after the first payment")
    val subscriptionRecoveryAck: String get() = tr("Я сохранил код", "I have saved the code")
    val subscriptionBackToApp: String get() = tr("Экран закроется, вы вернётесь в приложение", "The screen closes and you return to the app")
    val subscriptionRecoverLabel: String get() = tr("Ввести код восстановления", "Enter a recovery code")
    val subscriptionRecoverButton: String get() = tr("Восстановить", "Restore")
    val subscriptionRecovered: String get() = tr("PRO перенесён на это устройство", "PRO moved to this device")
    /**
     * Identical in both languages to ownerCodeNotFound, but kept as a separate property, so either
     * flow can be reworded without touching the other.
     */
    val subscriptionRecoverCodeNotFound: String get() = tr("Код не найден — проверьте символы", "Code not found — check the characters")
    /**
     * The recovery texts cover four outcomes: restored, not found, already used, and inactive on
     * the bound device; unlike the owner and bot-link codes, there is no expired text for
     * recovery.
     */
    val subscriptionRecoverUsed: String get() = tr(
        "Код уже использован. Новый выдаётся после следующего платежа.",
        "The code was already used. A new one is issued after the next payment."
    )
    val subscriptionRecoverInactive: String get() = tr(
        "На устройстве, к которому привязан код, подписка не активна",
        "The subscription on the original device is not active"
    )

    /**
     * Устройство-владелец: на нём доступен переключатель PRO/START.
     * После переустановки перепривязка идёт через код из бота.
     */
    val ownerTitle: String get() = tr("Устройство владельца", "Owner device")
    /**
     * Quotes a bot command literally in both variants; if that command changes, both variants must
     * be edited.
     */
    val ownerHint: String get() = tr(
        "Владелец — первое подключившееся устройство. После переустановки или смены телефона получите код в боте (/owner) и введите его здесь — переключатель PRO/START вернётся на это устройство.",
        "The owner is the first registered device. After reinstall or a new phone, get a code in the bot (/owner) and enter it here to bring the PRO/START switch to this device."
    )
    val ownerClaim: String get() = tr("Стать владельцем", "Become owner")
    val ownerClaimed: String get() = tr("Это устройство теперь устройство владельца", "This device is now the owner device")
    val ownerCodeNotFound: String get() = tr("Код не найден — проверьте символы", "Code not found — check the characters")
    val ownerCodeUsed: String get() = tr("Код уже использован — получите новый в боте", "Code already used — get a new one in the bot")
    /**
     * States no lifetime, whereas botLinkExpired quotes a fixed 15 minutes.
     */
    val ownerCodeExpired: String get() = tr("Код истёк — получите новый в боте", "Code expired — get a new one in the bot")
    val deviceIdLabel: String get() = tr("ID устройства", "Device ID")
    /**
     * Same words as templateEditTitle; this is the strip label quoted in templatesHint and
     * templateTypeCommand, so those texts follow its wording.
     */
    val template: String get() = tr("Шаблон", "Template")

    val templatesTitle: String get() = tr("Работа с шаблонами", "Templates")
    val templatesOpen: String get() = tr("Открыть", "Open")
    val templatesHint: String get() = tr(
        "Наберите команду в любом чате и нажмите «Шаблон» в ленте клавиатуры — команда заменится результатом.",
        "Type a command in any chat and tap «Template» in the keyboard strip — the command is replaced by the result."
    )
    val templatesEmpty: String get() = tr("Своих шаблонов пока нет", "No custom templates yet")

    /**
     * Привязка клавиатуры к Telegram-боту. Код выдаёт бот (/start →
     * «🔗 Связать клавиатуру»), а владелец вводит его здесь — после этого
     * шаблоны устройства может использовать автоответчик.
     */
    val botLinkTitle: String get() = tr("Связь с ботом", "Bot connection")
    val botLinkLinked: String get() = tr("Связано", "Linked")
    val botLinkNotLinked: String get() = tr("Не связано", "Not linked")
    /**
     * Quotes the bot's command and button text literally, as ownerHint does, so both texts depend
     * on the bot's wording staying the same.
     */
    val botLinkHint: String get() = tr(
        "Код выдаёт бот: /start → 🔗 Связать клавиатуру. После привязки шаблоны этого устройства сможет использовать автоответчик.",
        "The bot gives the code: /start → 🔗 Link keyboard. After that the auto-responder can use this device's templates."
    )
    val botLinkCodeLabel: String get() = tr("Код из бота", "Code from the bot")
    val botLinkButton: String get() = tr("Связать", "Link")
    val botLinkOk: String get() = tr("Клавиатура связана с ботом", "Keyboard linked to the bot")
    val botLinkNotFound: String get() = tr(
        "Код не найден — проверьте, что скопировали его из бота",
        "Code not found — check that you copied it from the bot"
    )
    val botLinkUsed: String get() = tr(
        "Этот код уже использован — получите новый в боте",
        "This code was already used — get a new one in the bot"
    )
    /**
     * The 15-minute lifetime is literal text in both variants, not read from any value, so it must
     * be edited by hand if the code lifetime changes.
     */
    val botLinkExpired: String get() = tr(
        "Код истёк (15 минут) — получите новый в боте",
        "The code expired (15 minutes) — get a new one in the bot"
    )

    val templateAdd: String get() = tr("Добавить шаблон", "Add template")
    val templateEditTitle: String get() = tr("Шаблон", "Template")
    val templateNewTitle: String get() = tr("Новый шаблон", "New template")
    val templateCommandLabel: String get() = tr("Команда", "Command")
    val templateCommandPlaceholder: String get() = tr("Например: /hello", "e.g. /hello")
    val templateTextLabel: String get() = tr("Текст на замену", "Replacement text")
    /**
     * Alternative to templateTextLabel for a template that is an AI prompt; templateIsPromptHint
     * and templateTextHint explain the two modes.
     */
    val templatePromptLabel: String get() = tr("Промпт для AI", "AI prompt")
    val templateTextPlaceholder: String get() = tr("Что подставить вместо команды", "What to insert instead of the command")
    /**
     * Takes both counts from the caller, so no limit is fixed here: templateCharsUsed(120, 500)
     * gives "120 / 500 characters" or "120 / 500 символов". Nothing bounds used by limit, so a
     * count of 520 prints as "520 / 500".
     */
    fun templateCharsUsed(used: Int, limit: Int): String = tr(
        "$used / $limit символов", "$used / $limit characters"
    )
    /**
     * Reports in the past tense that the saved text was cut to limit characters;
     * templateTruncated(500) gives "The text is longer than 500 characters — the truncated version
     * was saved".
     */
    fun templateTruncated(limit: Int): String = tr(
        "Текст длиннее $limit символов — сохранён обрезанный вариант",
        "The text is longer than $limit characters — the truncated version was saved"
    )
    val templatePromptPlaceholder: String get() = tr(
        "Инструкция для нейросети, например: Напиши напоминание о встрече завтра в 15:00",
        "Instruction for the AI, e.g. Write a reminder about tomorrow's 15:00 meeting"
    )
    val templateIsPrompt: String get() = tr("Это промпт для AI", "This is an AI prompt")
    val templateIsPromptHint: String get() = tr(
        "Текст уйдёт на сервер как инструкция, а в поле вставится ответ нейросети.",
        "The text is sent to the server as an instruction and the AI answer is inserted."
    )
    val templateTextHint: String get() = tr(
        "Готовый текст подставляется сразу, без обращения к серверу.",
        "The ready text is inserted immediately, without a server call."
    )
    val templateBuiltin: String get() = tr("Встроенный", "Built-in")
    val templateBadgeText: String get() = tr("текст", "text")
    val templateSaved: String get() = tr("Шаблон сохранён", "Template saved")
    val templateDeleteConfirm: String get() = tr("Удалить шаблон?", "Delete the template?")
    val templateDeleted: String get() = tr("Шаблон удалён", "Template deleted")
    /**
     * The 20-template cap is literal text, like the 10-style cap in styleLimitReached.
     */
    val templateLimitReached: String get() = tr("Можно до 20 шаблонов", "Up to 20 templates")
    /**
     * Together with templateBadCommand, this spells out the command format: a leading slash, then
     * letters, digits or underscores, up to 32 characters. These rules exist here only as text.
     */
    val templateCommandRequired: String get() = tr(
        "Укажите команду — она начинается с «/»", "Enter a command — it starts with «/»"
    )
    val templateBadCommand: String get() = tr(
        "Команда: «/», буквы, цифры и «_», до 32 символов",
        "Command: «/», letters, digits and «_», up to 32 characters"
    )
    /**
     * The example command is fixed text in both variants, and the quoted «Template» must match the
     * template property's label.
     */
    val templateTypeCommand: String get() =
        tr("Наберите команду шаблона (например /crypto) и нажмите «Шаблон».",
            "Type a template command (e.g. /crypto) and tap «Template».")
    /**
     * The command is inserted as passed, so the slash appears only if the caller includes it; the
     * suggested path repeats the settings and templatesTitle labels. templateNotFound("/hello")
     * gives "Template /hello not found. Add it: Settings → Templates."
     */
    fun templateNotFound(command: String): String = tr(
        "Шаблон $command не найден. Добавьте его: Настройки → Работа с шаблонами.",
        "Template $command not found. Add it: Settings → Templates."
    )
    fun templateApplied(command: String): String = tr("Шаблон $command вставлен", "Template $command inserted")
    val templateServiceDown: String get() = tr(
        "Не удалось получить данные шаблона. Попробуйте позже.",
        "Could not fetch the template data. Try again later."
    )
    /**
     * States the limit without saying that anything was cut, in contrast to templateTruncated;
     * templateTooLong(500) gives "Template text is longer than 500 characters".
     */
    fun templateTooLong(limit: Int): String =
        tr("Текст шаблона длиннее $limit символов", "Template text is longer than $limit characters")

    /**
     * Four tones, each with a name here and a description in the matching Desc property below; the
     * two groups are paired only by name, so a new tone needs both.
     */
    val toneBusiness: String get() = tr("Деловой / Формальный", "Business / Formal")
    val toneFriendly: String get() = tr("Дружелюбный / Вежливый", "Friendly / Polite")
    val toneShort: String get() = tr("Краткий / По делу", "Concise / To the point")
    val toneSelling: String get() = tr("Продающий оффер", "Sales offer")

    val toneBusinessDesc: String get() = tr("💼 Переписать официально для клиентов и руководства", "💼 Rewrite formally for clients and management")
    val toneFriendlyDesc: String get() = tr("🤝 Смягчить формулировки, добавить теплоты", "🤝 Soften the wording, add warmth")
    val toneShortDesc: String get() = tr("⚡ Выжимка сути, убрать лишнюю воду", "⚡ Get to the point, remove fluff")
    val toneSellingDesc: String get() = tr("🔥 Добавить выгоды и призыв к покупке", "🔥 Add benefits and a call to action")

    /**
     * step and total are printed as given, so the numbering base is the caller's;
     * onboardingTitle(1, 2) gives "Access setup (1 of 2)".
     */
    fun onboardingTitle(step: Int, total: Int) =
        tr("Настройка доступа ($step из $total)", "Access setup ($step of $total)")
    val onboardingMicTitle: String get() = tr("🎙 Микрофон", "🎙 Microphone")
    val onboardingMicText: String get() = tr("Нужен для голосовой диктовки (Whisper). Аудио записывается только пока вы держите кнопку «Голос» и отправляется на ваш сервер — нигде не сохраняется.", "Used for voice dictation (Whisper). Audio is recorded only while you hold the Voice button and is sent to your server — it is not stored anywhere.")
    val onboardingAccTitle: String get() = tr("♿ Служба доступности (опционально)", "♿ Accessibility service (optional)")
    val onboardingAccText: String get() = tr("Позволяет читать входящие сообщения в любом мессенджере и предлагать ответы без ручного копирования. Включается отдельно в системных настройках и в любой момент отключается.", "Lets the keyboard read incoming messages in any messenger and suggest replies without manual copying. Enabled separately in system settings and can be turned off at any time.")
    val allow: String get() = tr("Разрешить", "Allow")
    val skip: String get() = tr("Пропустить", "Skip")
    val openSettings: String get() = tr("Открыть настройки", "Open settings")
    val done: String get() = tr("Готово", "Done")

    val check: String get() = tr("Проверить", "Check")
    val checking: String get() = tr("Проверка связи…", "Checking connection…")
    val urlLabel: String get() = tr("URL API-сервера", "API server URL")
    val urlValid: String get() = tr("Адрес корректен", "URL is valid")
    val urlInvalid: String get() = tr("Нужен полный URL, например https://keyboard-api.example/api/v1", "Enter a full URL, e.g. https://keyboard-api.example/api/v1")
    /**
     * The header name in parentheses is fixed text; keyPlaceholder names the server-side settings
     * the key should match.
     */
    val keyLabel: String get() = tr("API-ключ (X-API-Key)", "API key (X-API-Key)")
    val keyPlaceholder: String get() = tr("Совпадает с SECRET_KEY / MASTER_DEV_KEY на сервере", "Matches SECRET_KEY / MASTER_DEV_KEY on the server")
    val keyValid: String get() = tr("Ключ заполнен", "Key is filled")
    /**
     * Covers both an empty and a too-short key in one message; no minimum length is stated here.
     */
    val keyInvalid: String get() = tr("Ключ пустой или слишком короткий", "Key is empty or too short")
    /**
     * The 30-day term is literal text; promoActivated reports the actual end date that the caller
     * supplies.
     */
    val promoLabel: String get() = tr("Промокод на PRO (30 дней)", "PRO promo code (30 days)")
    val promoActivate: String get() = tr("Активировать промокод", "Activate promo code")
    val checkAi: String get() = tr("Проверить AI", "Check AI")
    /**
     * Quotes 25 seconds while aiTimeout quotes 15; these are separate messages with separate fixed
     * numbers, and neither reads a timeout value.
     */
    val aiCheckTimeout: String get() = tr("AI не ответил за 25 секунд", "AI did not answer within 25 seconds")
    val templateSourceNoCommand: String get() = tr("В выбранном источнике нет команды шаблона", "No template command in the selected source")

    val checkConnection: String get() = tr("Проверить связь", "Check connection")
    val serverLabel: String get() = tr("Сервер", "Server")
    val aiOk: String get() = tr("AI отвечает", "AI responds")
    val unauthorized: String get() = tr("Ключ устройства не принят сервером", "The device key was rejected by the server")
    val checkingAi: String get() = tr("Проверяю…", "Checking…")
    val aiTitle: String get() = tr("Проверка AI", "AI check")
    val promoTitle: String get() = tr("Промокод", "Promo code")

    /**
     * tier is inserted verbatim, so the plan name appears as the caller spells it:
     * serverPlan("PRO") gives "Server available · PRO plan" and "Сервер доступен · тариф PRO".
     */
    fun serverPlan(tier: String) = tr("Сервер доступен · тариф $tier", "Server available · $tier plan")
    fun promoActivated(until: String) = tr("PRO активирован до $until", "PRO activated until $until")
    fun aiWorksPro(tier: String) = tr("AI работает ✅ (тариф $tier)", "AI works ✅ ($tier plan)")
    /**
     * Takes the same tier argument as aiWorksPro and adds a warning about features that need PRO;
     * choosing between the two is left to the caller.
     */
    fun aiWorksStart(tier: String) = tr(
        "AI работает ✅, но тариф $tier: голос (Whisper) и стилизация недоступны — нужен PRO.",
        "AI works ✅, but the $tier plan: voice (Whisper) and styling are unavailable — PRO required."
    )
    val connInvalidKey: String get() = tr("Неверный API-ключ", "Invalid API key")
    val connTierDenied: String get() = tr("Тариф не позволяет", "Plan does not allow it")
    val connNoNetwork: String get() = tr("Нет связи с сервером", "No connection to the server")
    /**
     * Accepts any Int and prints it as is, so connCode(502) gives "Server returned code 502";
     * tierErrorCode, by contrast, takes no code and only says that one was returned.
     */
    fun connCode(code: Int) = tr("Сервер вернул код $code", "Server returned code $code")
    val aiInvalidKey: String get() = tr("Неверный API-ключ (X-API-Key). Проверьте ключ в настройках.", "Invalid API key (X-API-Key). Check the key in settings.")
    val aiTierDenied: String get() = tr("Тариф не позволяет использовать AI. Оформите PRO.", "Your plan does not allow AI. Upgrade to PRO.")
    val aiOffline: String get() = tr("AI недоступна на сервере. Проверьте AI_API_KEY и AI_BASE_URL.", "AI is unavailable on the server. Check AI_API_KEY and AI_BASE_URL.")
    val aiNoNetwork: String get() = tr("Нет Интернета или сервер недоступен.", "No internet or the server is unreachable.")
    val aiTimeout: String get() = tr("AI не ответила за 15 секунд — попробуйте ещё раз.", "AI did not respond within 15 seconds — try again.")
    val serverRejected: String get() = tr("Сервер отклонил запрос: текст или стиль слишком длинные либо пустые.", "The server rejected the request: the text or style is too long or empty.")
    /**
     * limit appears twice in each variant, once as the threshold and once as the count kept:
     * textTruncated(4000) gives "The text is longer than 4000 characters — the first 4000 were
     * used."
     */
    fun textTruncated(limit: Int) = tr("Текст длиннее $limit символов — взяты первые $limit.", "The text is longer than $limit characters — the first $limit were used.")
    val promoNotFound: String get() = tr("Промокод не найден.", "Promo code not found.")
    val promoUsed: String get() = tr("Промокод уже использован.", "Promo code already used.")
    val promoEmpty: String get() = tr("Пустой промокод.", "Empty promo code.")
    // === Разрешения и смена тарифа ===

    val micGranted: String get() = tr("Разрешение на микрофон предоставлено 🎙", "Microphone permission granted 🎙")
    val micDenied: String get() = tr("Без доступа к микрофону голосовой ввод Whisper недоступен", "Whisper voice input is unavailable without microphone access")
    /**
     * Reports the plan the server now holds, inserted verbatim; the tierError texts below each
     * carry a status number in their names (400, 401, 403, 404), with tierErrorCode as the generic
     * case and tierNoNetwork for no connection.
     */
    fun tierChanged(tier: String) = tr("Тариф на сервере: $tier", "Server plan: $tier")
    /**
     * The number appears only in the property name, not in the text; mapping a server response to
     * one of these properties is not done in this object.
     */
    val tierError403: String get() = tr("Смена тарифа доступна только по MASTER_DEV_KEY. Вставьте его в поле API-ключа.", "Plan change is only available with MASTER_DEV_KEY. Put it in the API key field.")
    val tierError400: String get() = tr("На сервере не задан MASTER_TELEGRAM_ID.", "MASTER_TELEGRAM_ID is not set on the server.")
    val tierError404: String get() = tr("Владелец не найден: отправьте /start боту.", "Owner not found: send /start to the bot.")
    val tierError401: String get() = tr("Неверный API-ключ.", "Invalid API key.")
    val tierErrorCode: String get() = tr("Сервер вернул код.", "Server returned a code.")
    val tierNoNetwork: String get() = tr("Нет связи с сервером.", "No connection to the server.")

    /* Английское название языка по коду при английской локали, иначе fallback. */
    fun languageName(code: String, fallback: String) =
        if (Locale.getDefault().language.equals("en", true)) (EN_LANGUAGE_NAMES[code] ?: fallback) else fallback

    // === Статус-сообщения ===

    val selectSource: String get() = tr("Выберите источник в нижней ленте", "Select a source in the bottom strip")
    val fixDone: String get() = tr("Орфография исправлена ✨", "Spelling fixed ✨")
    /**
     * message is nullable and goes straight into the string template, which renders a null as the
     * word null, so error(null) gives "Error: null". recognitionError, styleError, translateError,
     * searchError and aiError take a String? the same way.
     */
    fun error(message: String?) = tr("Ошибка: $message", "Error: $message")

    // Голосовая диктовка (Whisper)
    val recordingStarted: String get() = tr("🎙 Запись началась... Говорите", "🎙 Recording started… Speak")
    val recordingFailed: String get() = tr("Не удалось запустить запись аудио. Проверьте разрешение на микрофон в настройках.", "Could not start audio recording. Check microphone permission in settings.")
    fun recognitionError(message: String?) = tr("Ошибка распознавания: $message", "Recognition error: $message")
    val recordingTooShort: String get() = tr("Аудиозапись слишком короткая", "Recording is too short")

    // Действия ассистента — статус-сообщения
    fun toneChanged(tone: String) = tr("Тон изменён: $tone", "Tone changed: $tone")
    fun styleError(message: String?) = tr("Ошибка стилизации: $message", "Styling error: $message")
    /**
     * lang is inserted verbatim, so the language name stays in whatever language the caller
     * supplies; a name taken from languageName is English only under an English locale.
     */
    fun translatedTo(lang: String) = tr("Переведено на $lang", "Translated to $lang")
    fun translateError(message: String?) = tr("Ошибка перевода: $message", "Translation error: $message")
    val browserError: String get() = tr("Не удалось открыть браузер", "Could not open the browser")
    val placeNotFound: String get() = tr("Место не найдено", "Place not found")
    fun searchError(message: String?) = tr("Ошибка поиска: $message", "Search error: $message")
    val aiNoVariants: String get() = tr("AI не предложил вариантов", "AI returned no options")
    fun aiError(message: String?) = tr("Не удалось получить ответы AI: $message", "Could not get AI replies: $message")
    /**
     * Gives the system settings path as fixed text in both languages; accessibility and
     * accessibilityWarning near the top cover the same service on the settings screen.
     */
    val accessibilityDisabled: String get() = tr("Служба доступности PelneVik выключена — включите её в Настройки → Спец. возможности", "PelneVik accessibility service is off — enable it in Settings → Accessibility")
}
