/*
 * Renders a settings card that shows the server address and connection status, lets the user edit
 * the API key, test the AI and redeem a promo code, and runs status checks that re-register the
 * device when the key is missing, flagged invalid or rejected with 401. All UI state lives in
 * remembered MutableState holders created in the composable. These holders are passed by reference
 * to runStatusCheck and the ApiConnectionCard* helpers, and their writes trigger recomposition.
 * configureApi copies SettingsManager values into ApiClient before each status request, AI check
 * and promo request. The checking flag disables the check button, and when it returns to false the
 * key field is reloaded from storage.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.network.ApiException
import com.pelnevik.keyboard.network.StatusResponse
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText
import kotlinx.coroutines.launch

/**
 * Карточка подключения к серверу, план и «Проверить подключение».
 *
 * При проверке: если ключ пустой или помечен недействительным,
 * либо сервер ответил 401 — устройство регистрируется заново
 * и проверка повторяется один раз.
 */
@Composable
fun ApiConnectionCard(
    settingsManager: SettingsManager,
    isDark: Boolean,
    onServerTierChanged: (String) -> Unit,
    onOwnerChanged: (Boolean) -> Unit = {},
) {
    // Card colours follow the keyboard key palette, so the card matches the light or dark keyboard
    // theme rather than the Material scheme.
    val bg = if (isDark) darkKeyBackground else lightKeyBackground
    val fg = if (isDark) darkKeyText else lightKeyText
    // Scope is tied to the composition, so coroutines launched from the buttons are cancelled if
    // the card leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // null = статус неизвестен (непроверено), true/false = по ответу сервера
    val statusOk = remember { mutableStateOf<Boolean?>(null) }
    // Starts as the "checking" text, and because statusOk starts null this text is shown faded
    // without a status dot until the first check finishes.
    val statusText = remember { mutableStateOf(UiStrings.checking) }
    val checking = remember { mutableStateOf(false) }

    // Ключ доступа. null = ок, иначе текст ошибки.
    val accessKeyError = remember { mutableStateOf<String?>(null) }
    val accessKeyVisible = remember { mutableStateOf(false) }
    // Seeded once from storage; afterwards it is refreshed only by the effect keyed on checking.
    val accessKeyInput = remember { mutableStateOf(settingsManager.apiKey) }

    // Активация промокода.
    val promoCode = remember { mutableStateOf("") }
    val promoResult = remember { mutableStateOf<String?>(null) }
    val promoLoading = remember { mutableStateOf(false) }

    // Проверка AI.
    val aiMessage = remember { mutableStateOf("") }
    val isCheckingAi = remember { mutableStateOf(false) }

    // Rebuilt on every recomposition but always wraps the same state holders, so repeated clicks
    // act on shared state.
    val checkConnection = ApiConnectionCardClickAction(
        scope, context, settingsManager, checking, statusText, onServerTierChanged, onOwnerChanged, statusOk
    )

    // Проверка статуса при первом показе карточки, без тоста.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs only on first composition; showToast keeps its false
        // default, and the call returns at once if a check is already running.
        runStatusCheck(context, settingsManager, checking, statusText, onServerTierChanged, onOwnerChanged, statusOk)
    }
    // После каждой проверки поле ключа показывает сохранённый ключ: проверка могла выдать новый.
    LaunchedEffect(checking.value) {
        // The effect restarts whenever checking flips; it does nothing while true and also runs on
        // first composition, when checking is still false.
        if (!checking.value) {
            accessKeyInput.value = settingsManager.apiKey
            // Validates the stored (trimmed) key rather than the typed text, so a key written by
            // registration clears or sets the error accordingly.
            accessKeyError.value = keyError(settingsManager.apiKey)
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = UiStrings.apiCategory,
                color = fg,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Сервер: ${settingsManager.serverUrl}",
                color = fg.copy(alpha = 0.85f),
                fontSize = 13.sp,
            )

            // Индикатор статуса — после ответа сервера.
            val status = statusOk.value
            // Three cases: null shows plain faded text, true shows a primary-coloured dot, and
            // false shows an error-coloured dot.
            if (status != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                if (status) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.error,
                            ),
                    )
                    Text(text = statusText.value, color = fg, fontSize = 13.sp)
                }
            } else {
                Text(text = statusText.value, color = fg.copy(alpha = 0.8f), fontSize = 13.sp)
            }

            // API-ключ: каждое изменение сразу сохраняется; пустой или короткий ключ помечается.
            OutlinedTextField(
                value = accessKeyInput.value,
                onValueChange = { value ->
                    accessKeyInput.value = value
                    settingsManager.apiKey = value.trim()
                    accessKeyError.value = keyError(value)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(UiStrings.keyLabel) },
                placeholder = { Text(UiStrings.keyPlaceholder, fontSize = 12.sp) },
                supportingText = { Text(accessKeyError.value ?: UiStrings.keyValid) },
                isError = accessKeyError.value != null,
                singleLine = true,
                visualTransformation = if (accessKeyVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { accessKeyVisible.value = !accessKeyVisible.value }) {
                        // The icon shows the action the tap will take: VisibilityOff while the key
                        // is visible, Visibility while it is masked.
                        Icon(
                            if (accessKeyVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = null,
                        )
                    }
                },
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = fg, unfocusedTextColor = fg),
            )

            // «Проверить связь»: при недействительном ключе устройство регистрируется заново.
            Button(onClick = { checkConnection() }, enabled = !checking.value) {
                // The label object reads checking, so the button text can change while a check
                // runs.
                with(ApiConnectionCardConnectionLabel(checking)) { Label() }
            }

            // Проверка AI: ответ или ошибка — в строке под кнопкой и тостом.
            Text(text = UiStrings.aiTitle, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // isCheckingAi is set before launching, so the button is disabled immediately and a
            // second tap cannot start a parallel check.
            Button(
                onClick = {
                    isCheckingAi.value = true
                    configureApi(settingsManager)
                    scope.launch { ApiConnectionCardAiCheck(context, aiMessage, isCheckingAi)() }
                },
                enabled = !isCheckingAi.value,
            ) {
                with(ApiConnectionCardAiLabel(isCheckingAi)) { Label() }
            }
            // A blank message hides the line entirely instead of leaving an empty row.
            if (aiMessage.value.isNotBlank()) {
                Text(text = aiMessage.value, color = fg.copy(alpha = 0.8f), fontSize = 12.sp)
            }

            // Промокод: после активации статус проверяется заново.
            Text(text = UiStrings.promoTitle, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = promoCode.value,
                onValueChange = { promoCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(UiStrings.promoLabel) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = fg, unfocusedTextColor = fg),
            )
            // A blank code shows promoEmpty without any network request; the loading flag is
            // passed to the button.
            PillButton(UiStrings.promoActivate, promoLoading.value) {
                if (promoCode.value.isBlank()) {
                    promoResult.value = UiStrings.promoEmpty
                } else {
                    promoLoading.value = true
                    // The previous result is cleared so a stale message is not shown while the new
                    // request runs.
                    promoResult.value = null
                    configureApi(settingsManager)
                    scope.launch {
                        // The redeem helper receives the status holders and checking, so it can
                        // update the status card as well as promoResult.
                        ApiConnectionCardPromoRedeem(
                            settingsManager, promoCode, promoResult, context, checking, statusText,
                            onServerTierChanged, onOwnerChanged, statusOk, promoLoading,
                        )()
                    }
                }
            }
            // A null result shows nothing.
            promoResult.value?.let { Text(text = it, color = fg.copy(alpha = 0.8f), fontSize = 12.sp) }
        }
    }
}

/** Текст ошибки ключа: null, если ключ заполнен. */
private fun keyError(key: String): String? = if (key.trim().length < 8) UiStrings.keyInvalid else null

/**
 * Copies all four connection values into the shared ApiClient; the key field saves only to
 * SettingsManager, so ApiClient sees an edited key only after this runs.
 */
private fun configureApi(manager: SettingsManager) {
    ApiClient.baseUrl = manager.serverUrl
    ApiClient.apiKey = manager.apiKey
    ApiClient.deviceId = manager.deviceId
    ApiClient.deviceToken = manager.deviceToken
}

/** Применить успешный /status: глобальный статус, тир, owner, срок. */
private fun applyStatus(
    onServerTier: (String) -> Unit,
    onOwnerChanged: (Boolean) -> Unit,
    manager: SettingsManager,
    statusOk: MutableState<Boolean?>,
    statusText: MutableState<String>,
    resp: StatusResponse,
) {
    // Any successful response marks the connection OK, whatever tier it reports.
    statusOk.value = true
    // Uppercased only for display (for example "pro" becomes "PRO"); the callback at the next
    // lines receives the raw tier.
    val tierShort = resp.tier.uppercase()
    statusText.value = UiStrings.serverPlan(tierShort)
    onServerTier(resp.tier)
    onOwnerChanged(resp.owner)
    // The owner flag goes both to the caller and to persistent settings, so it survives without a
    // new check.
    manager.isOwnerDevice = resp.owner
    // A null or blank pro_until leaves the stored value unchanged rather than erasing it.
    if (!resp.pro_until.isNullOrBlank()) manager.proUntil = resp.pro_until
}

/** Сбросить ключ и зарегистрировать устройство заново. */
private suspend fun registerFreshKey(manager: SettingsManager) {
    // The key is cleared first, so a failed registration leaves it blank, and the next check's
    // isBlank test triggers registration again.
    manager.apiKey = ""
    // Only a non-blank key is stored; a failure or blank result is dropped silently and the key
    // stays empty.
    ApiClient.registerDevice()
        .onSuccess { key -> if (key.isNotBlank()) manager.apiKey = key }
}

/**
 * Проверка статуса. Результат выводится в плашку, а при showToast
 * ещё и тостом. Повторный вызов во время идущей проверки игнорируется.
 */
internal suspend fun runStatusCheck(
    context: Context,
    manager: SettingsManager,
    checking: MutableState<Boolean>,
    statusText: MutableState<String>,
    onServerTier: (String) -> Unit,
    onOwnerChanged: (Boolean) -> Unit,
    statusOk: MutableState<Boolean?>,
    showToast: Boolean = false,
) {
    // The guard and the flag set below run before the first suspension, so two checks started on
    // the same thread cannot overlap.
    if (checking.value) return
    checking.value = true
    statusText.value = UiStrings.checking
    if (showToast) Toast.makeText(context, UiStrings.checking, Toast.LENGTH_SHORT).show()
    try {
        // The invalid flag is reset before registering, so it does not force another registration
        // on the next check.
        if (manager.apiKey.isBlank() || ApiClient.apiKeyInvalid) {
            ApiClient.apiKeyInvalid = false
            registerFreshKey(manager)
        }
        // Configured after any registration, so the new key is used for the status request.
        configureApi(manager)
        val first = ApiClient.checkStatus()
        // The return inside let exits the whole function, skipping the error handling below;
        // finally still clears checking.
        first.getOrNull()?.let { resp ->
            applyStatus(onServerTier, onOwnerChanged, manager, statusOk, statusText, resp)
            if (showToast) Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
            return
        }
        val err = first.exceptionOrNull()
        // Only 401 gets a retry, and only one: for example, a 500 or a network error falls through
        // to the failure branch below.
        if (err is ApiException && err.code == 401) {
            // Ключ не принят — регистрируем заново и проверяем один раз.
            registerFreshKey(manager)
            configureApi(manager)
            ApiClient.checkStatus().onSuccess { resp ->
                applyStatus(onServerTier, onOwnerChanged, manager, statusOk, statusText, resp)
                if (showToast) Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
            }.onFailure { retryErr ->
                statusOk.value = false
                statusText.value = describeConnectionError(retryErr)
                if (showToast) Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
            }
            // The return keeps the generic failure branch from overwriting the retry's result.
            return
        }
        statusOk.value = false
        // If the result holds no exception, the fallback IllegalStateException is not an
        // ApiException, so the text becomes the no-network message.
        statusText.value = describeConnectionError(err ?: IllegalStateException())
        if (showToast) Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
    } finally {
        // finally clears the flag on every exit, including exceptions and cancellation, which
        // re-enables the button and runs the key-refresh effect.
        checking.value = false
    }
}

/**
 * Order matters: 401 must be matched before the generic ApiException case, so 401 shows
 * unauthorized, 403 shows connCode(403) and a non-API error shows no network.
 */
private fun describeConnectionError(error: Throwable): String = when {
    error is ApiException && error.code == 401 -> UiStrings.unauthorized
    error is ApiException -> UiStrings.connCode(error.code)
    else -> UiStrings.connNoNetwork
}

/**
 * Same mapping pattern for promo errors: 404 means not found, 409 means already used, and any
 * other code, for example 500, shows connCode(500).
 */
internal fun describePromoError(error: Throwable): String = when {
    error is ApiException && error.code == 404 -> UiStrings.promoNotFound
    error is ApiException && error.code == 409 -> UiStrings.promoUsed
    error is ApiException -> UiStrings.connCode(error.code)
    else -> UiStrings.connNoNetwork
}
