/*
 * Shows a settings screen where the user lists, adds, edits and deletes custom styles, each a
 * title plus a prompt, stored through SettingsManager. CustomStylesScreen keeps the loaded list
 * and two nullable indices. editorIndex picks between the list view and the editor, and
 * pendingDeleteIndex shows a confirmation dialog on top of either. Changes go through
 * CustomStyles.upsert or CustomStyles.remove, and the result is saved and pushed into state only
 * when it differs from the current list. The editor holds its text in a remembered StyleDraft that
 * the fields write to and the save paths read from. Length checks count trimmed characters against
 * CustomStyles limits.
 */
package com.pelnevik.keyboard.ui.settings

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevik.keyboard.data.CustomStyle
import com.pelnevik.keyboard.data.CustomStyles
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightBackground
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText

/**
 * Marks "editing a new style". Being negative, styles.getOrNull(NEW_STYLE_INDEX) is always null,
 * so the editor opens with empty fields and no delete button.
 */
private const val NEW_STYLE_INDEX = -1

/** Экран "Свои стили": тема по настройке, как в SettingsActivity. */
class CustomStylesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setThemedContent supplies the settings manager and the dark flag that pick the screen's
        // colours.
        setThemedContent { settingsManager, isDark -> CustomStylesScreen(settingsManager, isDark) }
    }
}

/**
 * Страница "Свои стили": до 10 кастомных стилей, каждый = имя + промпт.
 */
@Composable
internal fun CustomStylesScreen(settingsManager: SettingsManager, dark: Boolean) {
    val context = LocalContext.current
    // Read from storage once, when the screen enters composition. After that the list only changes
    // in commitStyle and deleteStyle, which write storage and this state together.
    var styles by remember { mutableStateOf(settingsManager.customStyles()) }
    // null - список; NEW_STYLE_INDEX - редактор нового; >= 0 - правка.
    var editorIndex by remember { mutableStateOf<Int?>(null) }
    // Set only by the editor's delete button. The dialog below is drawn independently of which
    // view is showing.
    var pendingDeleteIndex by remember { mutableStateOf<Int?>(null) }

    // The != check is list equality. If upsert returns an equal list, nothing is saved and no
    // toast appears, but the editor still closes because editorIndex is reset unconditionally.
    fun commitStyle(index: Int, title: String, prompt: String) {
        val updated = CustomStyles.upsert(styles, index, title, prompt)
        if (updated != styles) {
            settingsManager.saveCustomStyles(updated)
            styles = updated
            Toast.makeText(context, UiStrings.styleSaved, Toast.LENGTH_SHORT).show()
        }
        editorIndex = null
    }

    // Clears both indices so the dialog closes and the screen returns to the list, whether or not
    // remove changed anything.
    fun deleteStyle(index: Int) {
        val updated = CustomStyles.remove(styles, index)
        if (updated != styles) {
            settingsManager.saveCustomStyles(updated)
            styles = updated
            Toast.makeText(context, UiStrings.styleDeleted, Toast.LENGTH_SHORT).show()
        }
        pendingDeleteIndex = null
        editorIndex = null
    }

    // A local copy lets the compiler smart-cast the delegated var, and it gives the editor
    // callbacks a fixed index to capture.
    val editing = editorIndex
    if (editing == null) {
        StylesListContent(
            styles = styles,
            dark = dark,
            onAdd = { editorIndex = NEW_STYLE_INDEX },
            onEdit = { i -> editorIndex = i },
            onClose = { (context as? Activity)?.finish() }
        )
    } else {
        // Null for NEW_STYLE_INDEX or an index past the end. In that case the fields start empty
        // and canDelete is false. For example, with two styles and editing = 1, the second style's
        // title and prompt are loaded.
        val style = styles.getOrNull(editing)
        StyleEditorContent(
            initialTitle = style?.title ?: "",
            initialPrompt = style?.prompt ?: "",
            canDelete = style != null,
            dark = dark,
            onSave = { title, prompt -> commitStyle(editing, title, prompt) },
            onDelete = { pendingDeleteIndex = editing },
            onBack = { editorIndex = null }
        )
    }

    // Same snapshot pattern as editing, so the confirm lambda deletes the index that was pending
    // when the dialog was composed.
    val deletingIndex = pendingDeleteIndex
    if (deletingIndex != null) {
        // If the index no longer matches a style, the message is built with an empty title.
        val style = styles.getOrNull(deletingIndex)
        // Dismissing or cancelling clears only pendingDeleteIndex, so the editor underneath stays
        // open with its draft intact.
        AlertDialog(
            onDismissRequest = { pendingDeleteIndex = null },
            confirmButton = {
                TextButton(onClick = { deleteStyle(deletingIndex) }) {
                    Text(UiStrings.yesDelete)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteIndex = null }) {
                    Text("Отмена")
                }
            },
            title = { Text(UiStrings.confirmDeleteTitle) },
            text = { Text(UiStrings.confirmDeleteStyle(style?.title ?: "")) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StylesListContent(
    styles: List<CustomStyle>,
    dark: Boolean,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onClose: () -> Unit
) {
    val bg = if (dark) darkBackground else lightBackground
    val cardBg = if (dark) darkKeyBackground else lightKeyBackground
    val fg = if (dark) darkKeyText else lightKeyText
    // When the list already holds MAX_COUNT entries, the add button is disabled and the limit
    // message is shown under it.
    val canAdd = styles.size < CustomStyles.MAX_COUNT

    Scaffold(
        containerColor = bg,
        topBar = {
            TopAppBar(
                title = { Text(UiStrings.myStyles, fontWeight = FontWeight.SemiBold, color = fg) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = fg)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (styles.isEmpty()) {
                Text(
                    text = UiStrings.noStyles,
                    color = fg.copy(alpha = 0.6f),
                    fontSize = 14.sp
                )
                // The weighted spacer takes the room the LazyColumn would fill, keeping the add
                // button at the bottom when the list is empty.
                Spacer(Modifier.weight(1f))
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // i is the position in styles. It is passed up as the new editorIndex, so list
                    // order must match the stored order.
                    itemsIndexed(styles) { i, style ->
                        Surface(
                            color = cardBg,
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onEdit(i) }
                        ) {
                            Text(
                                text = style.title,
                                color = fg,
                                fontSize = 15.sp,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth(),
                enabled = canAdd
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Добавить")
                Spacer(Modifier.width(4.dp))
                Text(UiStrings.addStyle)
            }
            if (!canAdd) {
                Text(
                    text = UiStrings.styleLimitReached,
                    color = fg.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StyleEditorContent(
    initialTitle: String,
    initialPrompt: String,
    canDelete: Boolean,
    dark: Boolean,
    onSave: (String, String) -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit
) {
    val bg = if (dark) darkBackground else lightBackground
    val fg = if (dark) darkKeyText else lightKeyText
    // Keyless remember: the initial values are read only when the editor enters composition. Each
    // opening from the list gets a fresh draft because the editor leaves composition while the
    // list is shown.
    val draft = remember { StyleDraft(initialTitle, initialPrompt) }
    // Сохраняет стиль, если у него есть имя, иначе просто закрывает редактор.
    val finish: () -> Unit = remember(onSave, onBack) {
        {
            if (!draft.title.isBlank()) onSave(draft.title, draft.prompt) else onBack()
        }
    }

    // Routes the system back gesture through finish. For example, a title of "  " closes without
    // saving, while "Formal" saves.
    BackHandler { finish() }

    Scaffold(
        containerColor = bg,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (!canDelete) UiStrings.addStyle else UiStrings.editStyle,
                        fontWeight = FontWeight.SemiBold,
                        color = fg
                    )
                },
                navigationIcon = {
                    IconButton(onClick = finish) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = fg)
                    }
                },
                actions = {
                    SaveAction(draft, finish)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title field's Next action moves focus down to the prompt field.
            StyleTitleField(draft)
            // The prompt field's Done action calls finish, so it saves or closes just like the
            // top-bar back arrow.
            StylePromptField(draft, finish)
            // SaveRow calls onSave directly rather than finish, but its enabled check means it can
            // only fire with a non-blank title.
            SaveRow(draft, onSave)
            // Only true for an existing style, so a new style never shows delete.
            if (canDelete) {
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Filled.Delete, contentDescription = "Удалить")
                    Spacer(Modifier.width(4.dp))
                    Text(UiStrings.deleteStyle)
                }
            }
            Text(
                text = UiStrings.styleSaveHint,
                color = fg.copy(alpha = 0.55f),
                fontSize = 11.sp
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Top-bar save button. It is disabled for a blank title, and it runs whatever callback it is
 * given; the editor passes finish.
 */
@Composable
internal fun SaveAction(draft: StyleDraft, onSave: () -> Unit) {
    TextButton(
        onClick = onSave,
        enabled = !draft.title.isBlank()
    ) {
        Text(UiStrings.save)
    }
}

@Composable
private fun StyleTitleField(draft: StyleDraft) {
    val focus = LocalFocusManager.current
    // Uses the default limit, CustomStyles.MAX_TITLE_LENGTH.
    val titleTooLong = lengthLimitExceeded(draft.title)
    OutlinedTextField(
        value = draft.title,
        onValueChange = { draft.title = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(UiStrings.customStyleTitleLabel) },
        placeholder = { Text("Например: Дружелюбный") },
        supportingText = {
            Text(
                when {
                    // Blank is checked first. A whitespace-only title trims to length 0, so it can
                    // never also count as too long.
                    draft.title.isBlank() -> UiStrings.styleTitleRequired
                    titleTooLong -> UiStrings.styleTitleTooLong
                    else -> UiStrings.styleTitleLimit
                }
            )
        },
        isError = titleTooLong,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        singleLine = true
    )
}

@Composable
private fun StylePromptField(draft: StyleDraft, onDone: () -> Unit) {
    // Passes CustomStyles.MAX_PROMPT_LENGTH explicitly in place of the title default.
    val promptTooLong = lengthLimitExceeded(draft.prompt, CustomStyles.MAX_PROMPT_LENGTH)
    // Over-long text is still accepted into the draft; the limit only drives isError and the
    // supporting text.
    OutlinedTextField(
        value = draft.prompt,
        onValueChange = { draft.prompt = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp, max = 220.dp),
        label = { Text(UiStrings.customPromptLabel) },
        placeholder = { Text("Описание стиля для модели") },
        supportingText = {
            Text(
                if (promptTooLong) {
                    UiStrings.stylePromptTooLong
                } else {
                    UiStrings.stylePromptLimit
                }
            )
        },
        isError = promptTooLong,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        maxLines = Int.MAX_VALUE,
        minLines = 3
    )
}

@Composable
private fun SaveRow(draft: StyleDraft, onSave: (String, String) -> Unit) {
    // Reads the draft at click time, so the latest typed text is what gets committed.
    Button(
        onClick = { onSave(draft.title, draft.prompt) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !draft.title.isBlank()
    ) {
        Icon(Icons.Filled.Check, contentDescription = "Сохранить")
        Spacer(Modifier.width(4.dp))
        Text(UiStrings.save)
    }
}

/**
 * Trims before counting, so surrounding spaces never count toward the limit. For example, "  abcd
 * " against a limit of 4 trims to "abcd", length 4, which is not over the limit. Length counts
 * UTF-16 chars.
 */
private fun lengthLimitExceeded(value: String, limit: Int = CustomStyles.MAX_TITLE_LENGTH): Boolean =
    value.trim().length > limit
