/*
 * Renders a stateless recovery panel with the stored code, a hint, an input field and a button.
 * The field's text is held by the caller: each edit goes out through onRecoverInputChange and
 * comes back as recoverInput. Recovery itself runs only through onRecover, from either the button
 * or the keyboard's Done action.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent

/** Card content showing the stored recovery code and a field to restore a subscription from one. */
@Composable
internal fun SubscriptionRecoveryContent(
    textColor: Color,
    recoveryCode: String,
    recoverInput: String,
    onRecoverInputChange: (String) -> Unit,
    busy: Boolean,
    onRecover: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            UiStrings.subscriptionRecoveryTitle,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = textColor,
        )
        // A code that is empty or only whitespace shows the placeholder string at 40% alpha. Any
        // other code is shown as-is in the accent color.
        Text(
            recoveryCode.ifBlank { UiStrings.subscriptionRecoveryEmpty },
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = if (recoveryCode.isNotBlank()) aiAccent else textColor.copy(alpha = 0.4f),
        )
        Text(
            UiStrings.subscriptionRecoveryHint,
            fontSize = 11.sp,
            color = textColor.copy(alpha = 0.6f),
        )
        // Each edit is uppercased before it reaches the caller, so typing "ab12" sends "AB12".
        OutlinedTextField(
            value = recoverInput,
            onValueChange = { onRecoverInputChange(it.uppercase()) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recovery code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onRecover() }),
        )
        // The button is enabled only when the input has a non-whitespace character and no request
        // is busy, so "  " leaves it disabled.
        TextButton(
            onClick = onRecover,
            enabled = recoverInput.isNotBlank() && !busy,
        ) {
            Text(UiStrings.subscriptionRecoverButton)
        }
    }
}
