/*
 * Shows one card with the subscription status and a button that opens SubscriptionActivity. The
 * status depends only on tier, and its text and color switch together.
 */
package com.pelnevik.keyboard.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText

/**
 * Карточка подписки: активна ли PRO по тарифу tier и кнопка, открывающая экран подписки
 * (покупка, проверка оплаты, восстановление). Экран подписки сам берёт адрес сервера из настроек.
 */
@Composable
fun SubscriptionBlock(context: Context, serverUrl: String, tier: String, isDark: Boolean) {
    // The card and text colors follow the light or dark key palette.
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // Only the exact string pro counts as active; any other tier, including an empty or
    // differently cased one, shows the inactive text.
    val isPro = tier == "pro"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the status all the width beside the button, and the accent color
            // marks an active plan.
            Text(
                if (isPro) UiStrings.subscriptionActive else UiStrings.subscriptionInactive,
                color = if (isPro) aiAccent else textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Starts an explicit intent to SubscriptionActivity from the given context. The intent
            // carries no extras, so that screen reads what it needs by itself.
            TextButton(
                onClick = { context.startActivity(Intent(context, SubscriptionActivity::class.java)) }
            ) { Text(UiStrings.subscriptionOpen) }
        }
    }
}
