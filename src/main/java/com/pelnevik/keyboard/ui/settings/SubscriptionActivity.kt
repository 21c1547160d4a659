/*
 * Runs the subscription screen, where a Pro plan is bought through a payment link and confirmed
 * later, restored with a recovery code, or owner status is claimed with a code.
 * SubscriptionActivity only hosts SubscriptionScreen; all the logic lives in local functions
 * inside that composable. Before each server call, configureApi copies the URL, key, device id and
 * token from SettingsManager into the shared ApiClient object, and then the request runs on the
 * composition's coroutine scope. One busy flag gates the local functions and the owner-claim
 * button and disables the buttons, and results are written both to remembered state for redraw and
 * to SettingsManager so they last. The pending claim token stored by startPurchase is what
 * checkPayment reads after the user comes back from the browser.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.network.ApiException
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.*
import kotlinx.coroutines.launch

/** Экран подписки: тема по настройке, как в SettingsActivity. */
class SubscriptionActivity : ComponentActivity() {
    /**
     * Hands rendering to setThemedContent, whose lambda receives a SettingsManager and a dark flag
     * that SubscriptionScreen takes as its arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setThemedContent { settingsManager, isDark -> SubscriptionScreen(settingsManager, isDark) }
    }
}

// Экран подписки + сессия на сервере (deviceId + token).
//
// Флоу:
//  1. Пользователь нажимает "Месяц" / "Год" — вызываем API subscribe,
//     сохраняем claim_token и открываем ссылку оплаты в браузере.
//  2. После оплаты пользователь возвращается в приложение и нажимает
//     "Проверить оплату".
//  3. При статусе "paid" сохраняем token устройства.
//  4. Если сервер вернул recovery code, сохраняем и показываем его.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionScreen(manager: SettingsManager, dark: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded from the manager once per composition. Because remember has no keys, these values
    // change afterwards only when this screen writes them, so both the state and the manager must
    // be updated together to stay in sync.
    val proUntil = remember { mutableStateOf(manager.proUntil) }
    val recoveryCode = remember { mutableStateOf(manager.recoveryCode) }
    val recoverInput = remember { mutableStateOf("") }
    val ownerCode = remember { mutableStateOf("") }
    // Set to true before each request is launched and back to false in both its success and
    // failure branches; every action button is disabled while it is true, which keeps a double tap
    // from starting a second request.
    val busy = remember { mutableStateOf(false) }

    // Picks the background, card and text colours from the dark flag passed in, rather than from
    // the system theme.
    val bg = if (dark) darkBackground else lightBackground
    val cardBg = if (dark) darkKeyBackground else lightKeyBackground
    val textColor = if (dark) darkKeyText else lightKeyText

    // ApiClient holds its configuration in shared fields, so this runs before every request to
    // make the call use the current settings, including a device token that may have just changed.
    fun configureApi() {
        ApiClient.baseUrl = manager.serverUrl
        ApiClient.apiKey = manager.apiKey
        ApiClient.deviceId = manager.deviceId
        ApiClient.deviceToken = manager.deviceToken
    }

    // Only tier "pro" with a non-blank date keeps a date; anything else stores "", which the
    // status card shows as inactive. For example, ("pro", null) and ("free", "x") both clear
    // proUntil, while ("pro", "x") stores "x" in both places.
    fun applyStatus(tier: String, until: String?) {
        if (tier == "pro" && !until.isNullOrBlank()) {
            proUntil.value = until
            manager.proUntil = until
        } else {
            proUntil.value = ""
            manager.proUntil = ""
        }
    }

    // A failed status check is ignored with no message, so the shown status stays whatever was
    // stored last.
    fun refreshStatus() {
        configureApi()
        scope.launch {
            ApiClient.checkStatus().onSuccess { status ->
                applyStatus(status.tier, status.pro_until)
            }
        }
    }

    // Keyed on Unit, so the status is fetched once when the screen enters composition and not on
    // recomposition. Coming back from the browser does not refetch unless the composition is
    // recreated.
    LaunchedEffect(Unit) { refreshStatus() }

    // The busy check and set happen synchronously before launch, so a second tap during the
    // request returns at once.
    fun startPurchase(plan: String) {
        if (busy.value) return
        busy.value = true
        configureApi()
        scope.launch {
            ApiClient.subscribe(plan)
                .onSuccess { resp ->
                    busy.value = false
                    // Saved before the browser opens so that checkPayment can find it after the
                    // user returns, even if the app is left while paying.
                    manager.pendingClaimToken = resp.claim_token
                    // Opening the link can throw, for example when no app handles the URL. The
                    // claim token is already saved at that point, so the user can still check
                    // payment later.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.payment_url)))
                    } catch (e: Exception) {
                        Toast.makeText(context, UiStrings.browserError, Toast.LENGTH_SHORT).show()
                    }
                }
                .onFailure {
                    busy.value = false
                    Toast.makeText(context, UiStrings.subscriptionLinkError, Toast.LENGTH_LONG).show()
                }
        }
    }

    // The blank-token check comes before the busy check, so the inactive message appears even
    // while another request is running.
    fun checkPayment() {
        val token = manager.pendingClaimToken
        if (token.isBlank()) {
            Toast.makeText(context, UiStrings.subscriptionInactive, Toast.LENGTH_SHORT).show()
            return
        }
        if (busy.value) return
        busy.value = true
        configureApi()
        scope.launch {
            ApiClient.subscribeStatus(token)
                .onSuccess { status ->
                    busy.value = false
                    // Any status other than "paid" only shows the pending message and keeps the
                    // claim token, so the user can check again later.
                    if (status.status == "paid") {
                        // The claim token is cleared only when a device token comes back. If the
                        // status is "paid" but the token is empty, the pending token stays and a
                        // later check can try again.
                        if (status.token.isNotBlank()) {
                            manager.deviceToken = status.token
                            ApiClient.deviceToken = status.token
                            manager.pendingClaimToken = ""
                        }
                        if (status.recovery_code.isNotBlank()) {
                            recoveryCode.value = status.recovery_code
                            manager.recoveryCode = status.recovery_code
                        }
                        // Forces the tier to "pro", but a blank pro_until still clears the date
                        // through applyStatus.
                        applyStatus("pro", status.pro_until)
                        Toast.makeText(context, UiStrings.subscriptionPaid, Toast.LENGTH_LONG).show()
                        // manager.deviceToken was written above, so the configureApi call inside
                        // refreshStatus copies the new token and the status is read with it.
                        refreshStatus()
                    } else {
                        Toast.makeText(context, UiStrings.subscriptionPending, Toast.LENGTH_LONG).show()
                    }
                }
                .onFailure {
                    busy.value = false
                    Toast.makeText(context, UiStrings.subscriptionLinkError, Toast.LENGTH_LONG).show()
                }
        }
    }

    // The input is trimmed, so "  abc " is sent as "abc". Input that is empty after trimming, or a
    // busy screen, returns without a message; the button is disabled by the same trim test.
    fun recover() {
        val code = recoverInput.value.trim()
        if (code.isEmpty() || busy.value) return
        busy.value = true
        configureApi()
        scope.launch {
            ApiClient.recoverSubscription(code)
                .onSuccess { status ->
                    busy.value = false
                    // Unlike checkPayment, this writes the token, recovery code and date without
                    // checking for blank values, and sets proUntil directly without the tier check
                    // in applyStatus.
                    manager.deviceToken = status.token
                    ApiClient.deviceToken = status.token
                    manager.recoveryCode = status.recovery_code
                    recoveryCode.value = status.recovery_code
                    proUntil.value = status.pro_until
                    manager.proUntil = status.pro_until
                    recoverInput.value = ""
                    Toast.makeText(context, UiStrings.subscriptionRecovered, Toast.LENGTH_LONG).show()
                }
                .onFailure { error ->
                    busy.value = false
                    // Maps HTTP codes to messages: 404 means not found, 409 means already used,
                    // 400 means inactive. Any other code or any other exception type falls back to
                    // the generic link error.
                    val msg = when {
                        error is ApiException && error.code == 404 -> UiStrings.subscriptionRecoverCodeNotFound
                        error is ApiException && error.code == 409 -> UiStrings.subscriptionRecoverUsed
                        error is ApiException && error.code == 400 -> UiStrings.subscriptionRecoverInactive
                        else -> UiStrings.subscriptionLinkError
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        UiStrings.subscriptionTitle,
                        color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Medium
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (context is ComponentActivity) context.finish()
                    }) {
                        Icon(Icons.Default.ArrowBack, null, tint = textColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg)
            )
        },
        containerColor = bg
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        UiStrings.tariffPro,
                        color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Shows the stored date through subscriptionUntil when one is set, and the
                    // inactive text otherwise, so applyStatus clearing the value is what turns the
                    // card to inactive.
                    Text(
                        text = if (proUntil.value.isNotBlank()) {
                            UiStrings.subscriptionUntil(proUntil.value)
                        } else {
                            UiStrings.subscriptionInactive
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = textColor.copy(alpha = 0.85f)
                    )
                }
            }

            // The plan string "month" or "year" is passed unchanged to ApiClient.subscribe.
            Button(
                onClick = { startPurchase("month") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value
            ) {
                Text(UiStrings.subscriptionMonth)
            }
            Button(
                onClick = { startPurchase("year") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value
            ) {
                Text(UiStrings.subscriptionYear)
            }
            // Enabled even when no claim token is stored, so the blank-token message in
            // checkPayment is what the user sees in that case.
            OutlinedButton(
                onClick = { checkPayment() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value
            ) {
                Text(UiStrings.subscriptionCheckPayment)
            }

            HorizontalDivider()

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        UiStrings.subscriptionRecoveryTitle,
                        color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Shown only when a recovery code is held in state, either loaded from
                    // settings or just received from the server.
                    if (recoveryCode.value.isNotBlank()) {
                        Text(
                            UiStrings.subscriptionRecoveryTitle,
                            color = textColor.copy(alpha = 0.75f),
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            recoveryCode.value,
                            color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            UiStrings.subscriptionRecoveryHint,
                            color = textColor,
                            fontSize = 12.sp, fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // Marks the code as confirmed in settings first and then closes the
                        // screen. The flag is written even if the context is not an activity and
                        // nothing closes.
                        Button(
                            onClick = {
                                manager.recoveryCodeConfirmed = true
                                (context as? ComponentActivity)?.finish()
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(UiStrings.subscriptionRecoveryAck)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            UiStrings.subscriptionBackToApp,
                            color = textColor.copy(alpha = 0.6f),
                            fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    Text(
                        UiStrings.subscriptionRecoverLabel,
                        color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        UiStrings.subscriptionRecoveryHint,
                        color = textColor.copy(alpha = 0.8f),
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = recoverInput.value,
                        onValueChange = { recoverInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = {
                            Text(
                                UiStrings.subscriptionRecoverLabel,
                                fontSize = 12.sp
                            )
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Uses the same trimmed-empty test as recover(), so the button and the
                    // function agree on what counts as valid input.
                    Button(
                        onClick = { recover() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && recoverInput.value.trim().isNotEmpty()
                    ) {
                        Text(UiStrings.subscriptionRecoverButton)
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        UiStrings.ownerTitle,
                        color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        UiStrings.ownerHint,
                        color = textColor.copy(alpha = 0.8f),
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = ownerCode.value,
                        onValueChange = { ownerCode.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = {
                            Text(
                                UiStrings.botLinkCodeLabel,
                                fontSize = 12.sp
                            )
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Follows the same busy pattern as the other actions, written inline here. The
                    // early returns are labelled for the lambda, so they leave only the click
                    // handler.
                    OutlinedButton(
                        onClick = {
                            if (busy.value) return@OutlinedButton
                            val code = ownerCode.value.trim()
                            if (code.isEmpty()) return@OutlinedButton
                            busy.value = true
                            configureApi()
                            scope.launch {
                                ApiClient.claimOwner(code)
                                    .onSuccess { status ->
                                        busy.value = false
                                        // When the server answers without owner set, busy is
                                        // cleared but there is no message and the typed code stays
                                        // in the field.
                                        if (status.owner) {
                                            manager.isOwnerDevice = true
                                            ownerCode.value = ""
                                            Toast.makeText(context, UiStrings.ownerClaimed, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    .onFailure { error ->
                                        busy.value = false
                                        // 410 is mapped to an expired code here, while 404 and 409
                                        // mean not found and already used, as in recover.
                                        val msg = when {
                                            error is ApiException && error.code == 404 -> UiStrings.ownerCodeNotFound
                                            error is ApiException && error.code == 409 -> UiStrings.ownerCodeUsed
                                            error is ApiException && error.code == 410 -> UiStrings.ownerCodeExpired
                                            else -> UiStrings.subscriptionLinkError
                                        }
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && ownerCode.value.trim().isNotEmpty()
                    ) {
                        Text(UiStrings.ownerClaim)
                    }
                }
            }

            // A small spinner appears under the cards while any request is running, alongside the
            // disabled buttons.
            if (busy.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}
