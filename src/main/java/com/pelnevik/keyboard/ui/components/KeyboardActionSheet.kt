/*
 * Draws the fixed-height sheet that covers the keys: a title row with a close button above a lazy
 * list whose rows depend on which ModalSheetType variant is active. Tones, languages and emoji
 * come from local data or UiStrings, while smart replies and places come from the data carried by
 * their variant. The tone and translate lists are reordered by the usage counts passed in, so
 * entries used more rise to the top. Each tap goes straight to the matching callback, and the
 * sheet keeps no state of its own.
 */
package com.pelnevik.keyboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.data.CustomStyle
import com.pelnevik.keyboard.network.PlaceOption
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.aiAccent
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightBackground
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText

/** Языки перевода: код → русское название (английское даёт UiStrings.languageName). */
private val TRANSLATE_LANGUAGES = listOf(
    "ru" to "Русский", "en" to "Английский", "es" to "Испанский", "de" to "Немецкий",
    "fr" to "Французский", "it" to "Итальянский", "pt" to "Португальский", "tr" to "Турецкий",
    "pl" to "Польский", "uk" to "Украинский", "be" to "Белорусский", "kk" to "Казахский",
    "uz" to "Узбекский", "ky" to "Киргизский", "tg" to "Таджикский", "tk" to "Туркменский",
    "az" to "Азербайджанский", "hy" to "Армянский", "ka" to "Грузинский",
    "ro" to "Румынский", "lv" to "Латышский", "lt" to "Литовский",
    "et" to "Эстонский", "tt" to "Татарский", "zh" to "Китайский", "ja" to "Японский",
    "ko" to "Корейский", "ar" to "Арабский", "hi" to "Хинди", "he" to "Иврит"
)

/** Эмодзи для листа, по восемь в ряд. */
private val EMOJI_ROWS = listOf(
    "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣",
    "😊", "😇", "🙂", "🙃", "😉", "😌", "😍", "🥰",
    "😘", "😋", "😛", "😜", "🤪", "😎", "🤩", "🥳",
    "😏", "😒", "😞", "😔", "😟", "😕", "🙁", "😣",
    "😢", "😭", "😤", "😠", "😡", "🤯", "😳", "😱",
    "🤔", "🤗", "🤭", "🤫", "😐", "😑", "😬", "🙄",
    "😴", "🤤", "😷", "🤒", "🤕", "🤢", "🤧", "🥶",
    "👍", "👎", "👌", "✌️", "🤞", "👏", "🙌", "🙏",
    "💪", "👋", "🤝", "👀", "🔥", "✨", "🎉", "💯",
    "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "💔",
    "✅", "❌", "⚡", "⭐", "☀️", "🌙", "🌈", "☕"
).chunked(8)

/** Emoji used for the user's own styles in the tone sheet. */
private const val CUSTOM_STYLE_EMOJI = "✍️"

/**
 * The modal sheet laid over the keys: a header with the sheet's title and a close button, then a
 * list built from the item helpers of the active sheet. None draws an empty sheet (it is only
 * composed while sliding out).
 */
@Composable
fun KeyboardActionSheet(
    activeSheet: ModalSheetType,
    onClose: () -> Unit,
    onToneSelected: (String) -> Unit,
    onLanguageSelected: (String) -> Unit,
    onReplySelected: (String) -> Unit,
    onEmojiSelected: (String) -> Unit,
    onPlaceSelected: (PlaceOption) -> Unit,
    isDark: Boolean,
    customStyles: List<CustomStyle> = emptyList(),
    toneUsage: Map<String, Int> = emptyMap(),
    languageUsage: Map<String, Int> = emptyMap()
) {
    // Key colors, reused for every card so the cards match the keys rather than the sheet
    // background.
    val cardBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // The when covers every variant of the sealed class, so it needs no else branch, and a new
    // variant will not compile here until it gets a title; None gets an empty title.
    val title = when (activeSheet) {
        ModalSheetType.ToneOfVoice -> UiStrings.toneTitle
        ModalSheetType.Translate -> UiStrings.translateTitle
        is ModalSheetType.SmartReply -> UiStrings.smartReplyTitle
        ModalSheetType.Emoji -> UiStrings.emojiTitle
        is ModalSheetType.Places -> UiStrings.placesTitle
        ModalSheetType.None -> ""
    }

    // The height is fixed at 260dp whatever the content, so long lists scroll inside the sheet
    // rather than making it taller.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(if (isDark) darkBackground else lightBackground)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the close button leaves, and maxLines = 1
            // stops a long title from pushing the button down.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            TextButton(onClick = onClose) {
                Text(UiStrings.close, color = aiAccent, fontSize = 12.sp)
            }
        }

        // weight(1f) gives the list whatever height the header leaves inside the 260dp column.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            when (activeSheet) {
                // The emoji of a built-in tone is its description up to the first space; a
                // description with no space would be used whole.
                ModalSheetType.ToneOfVoice -> {
                    // Built-in tones carry the emoji their description starts with; own styles
                    // follow by title. The stable sort puts the most used first.
                    val builtIn = listOf(
                        UiStrings.toneBusiness to UiStrings.toneBusinessDesc,
                        UiStrings.toneFriendly to UiStrings.toneFriendlyDesc,
                        UiStrings.toneShort to UiStrings.toneShortDesc,
                        UiStrings.toneSelling to UiStrings.toneSellingDesc
                    ).map { (name, desc) -> name to desc.substringBefore(' ') }
                    // Example: if toneUsage holds only Pirate to 3, Pirate moves to the top and
                    // the four built-in tones follow in their listed order, because tones missing
                    // from the map count as 0. A custom style titled like a built-in tone would
                    // appear twice, and both would share one usage count.
                    val tones = (builtIn + customStyles.map { it.title to CUSTOM_STYLE_EMOJI })
                        .sortedByDescending { toneUsage[it.first] ?: 0 }
                    // The row builder is created once for this branch and then called for each
                    // index, with the item scope as receiver.
                    val toneRow = ToneRowItem(tones, cardBg, textColor, onToneSelected)
                    items(tones.size) { index -> toneRow(this, index) }
                }
                ModalSheetType.Translate -> {
                    // Each code becomes a pair of display name and code, ordered by
                    // LanguageUsageComparator over languageUsage and then cut into rows of two:
                    // the 30 languages make 15 rows, and an odd count would leave a final row of
                    // one.
                    val rows = TRANSLATE_LANGUAGES
                        .map { (code, name) -> UiStrings.languageName(code, name) to code }
                        .sortedWith(LanguageUsageComparator(languageUsage))
                        .chunked(2)
                    items(rows.size, itemContent = languageRowContent(rows, cardBg, onLanguageSelected, textColor))
                }
                is ModalSheetType.SmartReply -> {
                    // The is check smart-casts activeSheet, so its replies are read directly; an
                    // empty list draws no rows under the header.
                    val replies = activeSheet.replies
                    items(replies.size, itemContent = replyItemContent(replies, onReplySelected, cardBg, textColor))
                }
                ModalSheetType.Emoji -> {
                    // EMOJI_ROWS holds 88 emoji chunked by eight into 11 rows, and each index
                    // draws one whole row.
                    val emojiRow = EmojiRowItem(EMOJI_ROWS, onEmojiSelected)
                    items(EMOJI_ROWS.size) { index -> emojiRow(this, index) }
                }
                is ModalSheetType.Places -> {
                    // Each place is drawn by PlaceOptionItem, which is handed the place itself and
                    // onPlaceSelected.
                    val places = activeSheet.places
                    items(places.size) { index ->
                        PlaceOptionItem(places[index], cardBg, textColor, onPlaceSelected)
                    }
                }
                // None adds no rows, so the sheet is just a header with an empty title.
                ModalSheetType.None -> Unit
            }
        }
    }
}
