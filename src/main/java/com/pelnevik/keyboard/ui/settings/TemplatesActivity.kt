/*
 * Shows a settings screen where the user links the device to a bot by code and manages message
 * templates, switching between a list view and an editor inside one composable. TemplatesScreen
 * owns all mutable state: the template list, which template is being edited, a pending delete, and
 * the link status, code and in-progress flag. The list, editor and delete dialog get this state as
 * parameters and report user actions back through callbacks. Every change that alters the list
 * first persists it through SettingsManager, then updates screen state, then copies the settings
 * connection fields into ApiClient and pushes the whole list to the server in a coroutine.
 */
package com.pelnevik.keyboard.ui.settings

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.data.MessageTemplate
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.data.Templates
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.network.ApiException
import com.pelnevik.keyboard.network.KeyboardTemplateItem
import com.pelnevik.keyboard.ui.UiStrings
import com.pelnevik.keyboard.ui.theme.darkBackground
import com.pelnevik.keyboard.ui.theme.darkKeyBackground
import com.pelnevik.keyboard.ui.theme.darkKeyText
import com.pelnevik.keyboard.ui.theme.lightBackground
import com.pelnevik.keyboard.ui.theme.lightKeyBackground
import com.pelnevik.keyboard.ui.theme.lightKeyText
import com.pelnevik.keyboard.ui.theme.recordingRed
import com.pelnevik.keyboard.ui.theme.searchBlue
import com.pelnevik.keyboard.ui.theme.successGreen

import kotlinx.coroutines.launch

// Sentinel for "adding a new template"
private const val NEW_TEMPLATE_INDEX = -1

/** Экран шаблонов: тема по настройке, как в SettingsActivity. */
class TemplatesActivity : ComponentActivity() {
    /**
     * Only sets the content; setThemedContent supplies the SettingsManager and the dark-mode flag
     * that TemplatesScreen and its children use for colors.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setThemedContent { settingsManager, isDark -> TemplatesScreen(settingsManager, isDark) }
    }
}

/**
 * Root of the screen: holds every piece of state, chooses between list and editor from
 * editingIndex, and draws the delete-confirmation dialog over either view while a delete is
 * pending.
 */
@Composable
private fun TemplatesScreen(settings: SettingsManager, isDark: Boolean) {
    // The context is used for toasts and is cast to Activity only to finish the screen from the
    // list's back arrow.
    val context = LocalContext.current
    // This scope belongs to the composition, so the link request and template syncs it launches
    // are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Seeded once from storage; after that, every save or delete writes to storage first and then
    // replaces this value, so the two stay in step.
    val templates = remember { mutableStateOf(settings.templates()) }
    // null = list view; NEW_TEMPLATE_INDEX = adding a new one; otherwise edit index
    val editingIndex = remember { mutableStateOf<Int?>(null) }
    // Index into the custom template list that is waiting for confirmation; the dialog is shown
    // whenever this is non-null.
    val pendingDelete = remember { mutableStateOf<Int?>(null) }
    // Starts from the persisted flag and is set to true only after the server reports the device
    // as linked.
    val botLinked = remember { mutableStateOf(settings.botLinked) }
    // The link code the user types; cleared only after a successful link, so a failed attempt
    // keeps it for a retry.
    val botCode = remember { mutableStateOf("") }
    // Set before the request starts and cleared when it returns; onLink returns early while it is
    // true, so a second tap cannot send a second request.
    val linking = remember { mutableStateOf(false) }

    // Read into a local so the editor callbacks capture a fixed index rather than reading the
    // state again later.
    val editIdx = editingIndex.value
    // A null index means the list is shown; any other value, including NEW_TEMPLATE_INDEX, opens
    // the editor.
    if (editIdx == null) {
        TemplatesListContent(
            templates = templates.value,
            isDark = isDark,
            onAdd = { editingIndex.value = NEW_TEMPLATE_INDEX },
            onEdit = { i -> editingIndex.value = i },
            onBack = { (context as? Activity)?.finish() },
            botLinked = botLinked.value,
            linkCode = botCode.value,
            linking = linking.value,
            settings = settings,
            onCodeChange = { botCode.value = it },
            onLink = {
                val code = botCode.value.trim()
                if (code.isEmpty() || linking.value) return@TemplatesListContent
                linking.value = true
                ApiClient.baseUrl = settings.serverUrl
                ApiClient.apiKey = settings.apiKey
                ApiClient.deviceId = settings.deviceId
                scope.launch {
                    // linkDevice returns a Result; linking is reset before either branch runs, so
                    // the button is enabled again on success and on failure.
                    val result = ApiClient.linkDevice(code)
                    linking.value = false
                    result
                        .onSuccess { response ->
                            if (response.linked) {
                                // The persisted flag and the on-screen flag are set together so
                                // the status stays right after the screen is reopened.
                                settings.botLinked = true
                                botLinked.value = true
                                botCode.value = ""
                                Toast.makeText(context, UiStrings.botLinkOk, Toast.LENGTH_SHORT).show()
                                // Отправить текущие шаблоны на сервер после привязки
                                ApiClient.baseUrl = settings.serverUrl
                                // The connection fields are copied into ApiClient again before the
                                // sync, the same way as before every other request on this screen.
                                ApiClient.apiKey = settings.apiKey
                                ApiClient.deviceId = settings.deviceId
                                // The timestamp is recorded when the sync is launched, not when it
                                // completes, and it is recorded whatever the sync's result.
                                settings.lastTemplateSyncAt = System.currentTimeMillis()
                                // Only command, text and the prompt flag are sent for each custom
                                // template; the list is a snapshot of templates.value at this
                                // moment.
                                val tpls = templates.value.map {
                                    KeyboardTemplateItem(it.command, it.text, it.isPrompt)
                                }
                                // The sync runs in its own coroutine and its result is ignored, so
                                // a failed sync does not show a message or change the link status.
                                scope.launch { ApiClient.syncTemplates(tpls) }
                            }
                        }
                        .onFailure { e ->
                            val msg = when {
                                // HTTP-style codes map to their own messages: 404 shows the
                                // not-found text, 409 the already-used text and 410 the expired
                                // text.
                                e is ApiException && e.code == 404 -> UiStrings.botLinkNotFound
                                e is ApiException && e.code == 409 -> UiStrings.botLinkUsed
                                e is ApiException && e.code == 410 -> UiStrings.botLinkExpired
                                // Any other ApiException shows the generic message with its code,
                                // for example 500 gives connCode(500); any other kind of exception
                                // is reported as no network.
                                e is ApiException -> UiStrings.connCode(e.code)
                                else -> UiStrings.connNoNetwork
                            }
                            // Failures use a long toast while success uses a short one, so error
                            // text stays on screen longer.
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                }
            },
        )
    } else {
        // NEW_TEMPLATE_INDEX (-1) is out of range, so template == null → a fresh template
        val template = templates.value.getOrNull(editIdx)
        // For NEW_TEMPLATE_INDEX the fields start empty, the prompt switch starts off and the
        // delete button is hidden; for an existing index they start from that template.
        TemplateEditorContent(
            initialCommand = template?.command ?: "",
            initialText = template?.text ?: "",
            initialIsPrompt = template?.isPrompt ?: false,
            showDelete = template != null,
            isDark = isDark,
            onSave = { command, text, isPrompt ->
                val updated = Templates.upsert(templates.value, editIdx, command, text, isPrompt)
                if (updated != templates.value) {
                    // Storage and state change only if upsert returned a list different from the
                    // current one; an unchanged list skips the save, the toast and the sync, but
                    // the editor still closes.
                    settings.saveTemplates(updated)
                    templates.value = updated
                    // The check uses the text exactly as the editor passed it, so the user is told
                    // about truncation even though storage holds whatever upsert produced.
                    if (Templates.isTextTooLong(text)) {
                        // Сообщаем об усечении слишком длинного текста
                        Toast.makeText(
                            context,
                            UiStrings.templateTruncated(Templates.MAX_TEXT_LENGTH),
                            Toast.LENGTH_LONG,
                        ).show()
                    } else {
                        // The short saved toast appears only when the text was not too long, so
                        // each save shows exactly one toast.
                        Toast.makeText(context, UiStrings.templateSaved, Toast.LENGTH_SHORT).show()
                    }
                    // Синхронизировать изменение шаблонов на сервер
                    ApiClient.baseUrl = settings.serverUrl
                    // Same sequence as after linking: copy the connection settings, stamp the sync
                    // time, then push the whole updated list, not only the changed template.
                    ApiClient.apiKey = settings.apiKey
                    ApiClient.deviceId = settings.deviceId
                    // The list is built from templates.value, which was just set to the updated
                    // list, so the server receives the saved state.
                    settings.lastTemplateSyncAt = System.currentTimeMillis()
                    val list = templates.value.map {
                        KeyboardTemplateItem(it.command, it.text, it.isPrompt)
                    }
                    // Launched from a click callback through the remembered scope, so the request
                    // does not block the UI thread.
                    scope.launch { ApiClient.syncTemplates(list) }
                }
                editingIndex.value = null
            },
            onDelete = {
                pendingDelete.value = editIdx
            },
            onCancel = { editingIndex.value = null },
        )
    }

    // Confirm deletion
    pendingDelete.value?.let { idx ->
        val tpl = templates.value.getOrNull(idx)
        // tpl can be null if the index no longer exists; the dialog then shows an empty body, and
        // the confirm button is still passed the same index.
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val updated = Templates.remove(templates.value, idx)
                    if (updated != templates.value) {
                        // Saved and synced only when remove changed the list; in every case the
                        // dialog closes and editingIndex is cleared, so confirming from the editor
                        // always returns to the list.
                        settings.saveTemplates(updated)
                        templates.value = updated
                        // The delete path shows its toast before the sync is launched, the same
                        // order as in the save path.
                        Toast.makeText(context, UiStrings.templateDeleted, Toast.LENGTH_SHORT).show()
                        ApiClient.baseUrl = settings.serverUrl
                        ApiClient.apiKey = settings.apiKey
                        ApiClient.deviceId = settings.deviceId
                        // Deletion stamps the sync time and pushes the remaining list in the same
                        // way as saving.
                        settings.lastTemplateSyncAt = System.currentTimeMillis()
                        val list = templates.value.map {
                            KeyboardTemplateItem(it.command, it.text, it.isPrompt)
                        }
                        scope.launch { ApiClient.syncTemplates(list) }
                    }
                    pendingDelete.value = null
                    editingIndex.value = null
                }) { Text(UiStrings.yesDelete) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) { Text(UiStrings.cancel) }
            },
            title = { Text(UiStrings.templateDeleteConfirm) },
            text = { Text(tpl?.command ?: "") },
        )
    }
}

/**
 * Stateless list view: draws the bot-link section, the built-in and custom templates, and the add
 * button, and passes every action up through its callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TemplatesListContent(
    templates: List<MessageTemplate>,
    isDark: Boolean,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onBack: () -> Unit,
    botLinked: Boolean,
    linkCode: String,
    linking: Boolean,
    settings: SettingsManager,
    onCodeChange: (String) -> Unit,
    onLink: () -> Unit,
) {
    val bg = if (isDark) darkBackground else lightBackground
    val keyBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // The limit counts only custom templates; when it is reached, the add button is disabled and a
    // notice is shown below it.
    val atLimit = templates.size >= Templates.MAX_CUSTOM_COUNT
    // Built-in templates come from Templates, not from settings, so they are not edited, persisted
    // or synced here.
    val builtin = Templates.builtin()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        UiStrings.templatesTitle,
                        fontWeight = FontWeight.Bold,
                        color = textColor,
                        fontSize = 18.sp,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = textColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        containerColor = bg,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
        ) {
            // Привязка бота
            CollapsibleSection(
                key = "templates_bot",
                title = UiStrings.botLinkTitle,
                summary = if (botLinked) UiStrings.botLinkLinked else UiStrings.botLinkNotLinked,
                settingsManager = settings,
                isDark = isDark,
            ) { BotLinkCard(
                linked = botLinked,
                linkCode = linkCode,
                linking = linking,
                onCodeChange = onCodeChange,
                onLink = onLink,
                isDark = isDark,
            ) }
            // Spacing between the bot section, the hint and the list is fixed at 10dp.
            Spacer(Modifier.height(10.dp))

            // Hint
            Text(
                text = UiStrings.templatesHint,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
            // The list below takes all remaining height through weight(1f), so the add button
            // stays pinned at the bottom.
            Spacer(Modifier.height(10.dp))

            // List of templates (built-in first, then custom)
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The built-in rows use their own index, starting at 0, into the builtin list.
                itemsIndexed(builtin) { index, _ ->
                    TemplateItemContent(builtin, keyBg, textColor)(this, index)
                }
                // Custom rows also start again at 0, so the index passed to onEdit is a position
                // in templates and matches what TemplatesScreen passes to getOrNull and upsert.
                itemsIndexed(templates) { index, _ ->
                    TemplateEditItemContent(templates, onEdit, keyBg, textColor)(this, index)
                }
                // The empty placeholder depends only on the custom list, so it appears below the
                // built-in rows when the user has no templates.
                if (templates.isEmpty()) {
                    item {
                        EmptyTemplatesItem(textColor)
                    }
                }
            }

            // Small gap between the weighted list and the add button.
            Spacer(Modifier.height(8.dp))

            // Add button + limit notice
            Button(
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth(),
                enabled = !atLimit,
            ) {
                // The icon has no content description because the text beside it already labels
                // the button.
                Icon(Icons.Default.Add, contentDescription = null)
                // Padding is used as a horizontal gap between the icon and the label.
                Spacer(Modifier.padding(horizontal = 4.dp))
                Text(UiStrings.templateAdd)
            }
            // Shown under the disabled button so the user can see why adding is unavailable.
            if (atLimit) {
                Text(
                    text = UiStrings.templateLimitReached,
                    color = textColor.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Карточка привязки устройства к AI Key Bot по коду. */
@Composable
private fun BotLinkCard(
    linked: Boolean,
    linkCode: String,
    linking: Boolean,
    onCodeChange: (String) -> Unit,
    onLink: () -> Unit,
    isDark: Boolean,
) {
    // Colors come from the same dark and light pairs as the list, so the card matches the key
    // style.
    val keyBg = if (isDark) darkKeyBackground else lightKeyBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // The card stays usable after linking, so a new code can still be entered.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = keyBg),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header row: the title takes the free width so the status text sits at the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = UiStrings.botLinkTitle,
                    color = textColor,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                // Status shows green when linked and red when not.
                Text(
                    text = if (linked) UiStrings.botLinkLinked else UiStrings.botLinkNotLinked,
                    color = if (linked) successGreen else recordingRed,
                    fontSize = 12.sp,
                )
            }
            // Hint text is shown at reduced opacity below the header.
            Text(
                text = UiStrings.botLinkHint,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
            // The input and the button share one row, and the field takes all the width the button
            // leaves.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The keyboard's Done action calls onLink even with a blank code; onLink trims the
                // code and returns early when it is empty or a request is already running.
                OutlinedTextField(
                    value = linkCode,
                    onValueChange = onCodeChange,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text(UiStrings.botLinkCodeLabel) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onLink() }),
                )
                // Enabled only for a non-blank code and when no request is running, the same
                // checks onLink applies itself.
                Button(
                    onClick = onLink,
                    enabled = linkCode.isNotBlank() && !linking,
                ) {
                    // Label of the link button.
                    Text(UiStrings.botLinkButton)
                }
            }
        }
    }
}

/**
 * Editor for one template: keeps a local draft, checks it on each recomposition, and leaves
 * through applyAndClose, which either saves or discards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TemplateEditorContent(
    initialCommand: String,
    initialText: String,
    initialIsPrompt: Boolean,
    showDelete: Boolean,
    isDark: Boolean,
    onSave: (command: String, text: String, isPrompt: Boolean) -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Background and text colors follow the same dark and light choice as the list view.
    val bg = if (isDark) darkBackground else lightBackground
    val textColor = if (isDark) darkKeyText else lightKeyText
    // Used only to move focus from the command field to the next field on the keyboard's Next
    // action.
    val focusManager = LocalFocusManager.current

    // The draft is created from the initial values once and then kept across recompositions; the
    // editor is removed from composition while the list is shown, so each time it opens it starts
    // from fresh initial values.
    val draft = remember { TemplateDraft(initialCommand, initialText, initialIsPrompt) }

    // A command is valid when normalizeCommand gives a non-null result.
    val commandValid = Templates.normalizeCommand(draft.command) != null
    // An empty or blank command is not flagged as an error, so a new template does not open with a
    // red field; it still blocks saving.
    val hasInvalidCommand = draft.command.isNotBlank() && !commandValid
    // Saving needs a valid command and non-blank text, for example a valid command with text "   "
    // cannot be saved.
    val canSave = commandValid && draft.text.isNotBlank()

    // Apply edits on system back; if invalid, discard silently
    val applyAndClose = {
        if (canSave) {
            // The raw draft values are passed on; normalizing and truncating are left to
            // Templates.upsert in the caller.
            onSave(draft.command, draft.text, draft.isPrompt)
        } else {
            // Anything that fails canSave is dropped without a message, for example an existing
            // template whose text was cleared keeps its stored value.
            onCancel()
        }
    }
    // System back goes through the same save-or-discard path as the arrow, the Done action and the
    // Save button.
    BackHandler { applyAndClose() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (showDelete) UiStrings.templateEditTitle else UiStrings.templateNewTitle,
                        fontWeight = FontWeight.Bold,
                        color = textColor,
                        fontSize = 18.sp,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = applyAndClose) {
                        // The top-bar arrow saves a valid draft instead of discarding it.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = textColor)
                    }
                },
                actions = {
                    // "Done" mirrors system back: creates the template or discards
                    TextButton(onClick = applyAndClose) {
                        // Done stays clickable even when faded; with an invalid draft it closes
                        // without saving.
                        Text(UiStrings.done, color = if (canSave) searchBlue else textColor.copy(alpha = 0.5f))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        containerColor = bg,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error state and supporting text appear only while hasInvalidCommand is true.
            OutlinedTextField(
                value = draft.command,
                onValueChange = { draft.command = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(UiStrings.templateCommandLabel) },
                placeholder = { Text(UiStrings.templateCommandPlaceholder) },
                isError = hasInvalidCommand,
                supportingText = if (hasInvalidCommand) {
                    { Text(UiStrings.templateBadCommand) }
                } else null,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            )

            // Промпт-переключатель: текст выступает инструкцией ИИ, а не готовым текстом
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The label column takes the free width so the switch sits at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = UiStrings.templateIsPrompt,
                        color = textColor,
                        fontSize = 14.sp,
                    )
                }
                // Changing the switch changes only the draft; the hint, label and placeholder
                // below read draft.isPrompt and follow it.
                Switch(
                    checked = draft.isPrompt,
                    onCheckedChange = { draft.isPrompt = it },
                )
            }
            // The hint switches between prompt wording and plain-text wording according to the
            // switch.
            Text(
                text = if (draft.isPrompt) UiStrings.templateIsPromptHint else UiStrings.templateTextHint,
                color = textColor.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )

            // The text field grows between 120dp and 240dp in height with no line limit; longer
            // text scrolls inside the field.
            OutlinedTextField(
                value = draft.text,
                onValueChange = { draft.text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 240.dp),
                label = {
                    Text(
                        if (draft.isPrompt) UiStrings.templatePromptLabel else UiStrings.templateTextLabel,
                    )
                },
                placeholder = {
                    Text(
                        if (draft.isPrompt) UiStrings.templatePromptPlaceholder else UiStrings.templateTextPlaceholder,
                    )
                },
                singleLine = false,
                maxLines = Int.MAX_VALUE,
                minLines = 3,
            )

            // Счётчик длины: текст длиннее лимита усекается
            TemplateCharCounter(draft, textColor)

            // The only control here that is disabled for an invalid draft; the other exits close
            // without saving instead.
            Button(
                onClick = applyAndClose,
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave,
            ) {
                // Label of the save button.
                Text(UiStrings.save)
            }

            // Delete is shown only for an existing template; it sets pendingDelete, and the dialog
            // in TemplatesScreen then appears over this editor.
            if (showDelete) {
                TextButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                    // The icon has no content description because the red text next to it labels
                    // the action.
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        tint = recordingRed,
                    )
                    // Padding is used as a gap between the icon and the text.
                    Spacer(Modifier.padding(horizontal = 4.dp))
                    // The delete text uses the same red as the icon.
                    Text(UiStrings.yesDelete, color = recordingRed)
                }
            }

            // Extra space at the end so the last button is not flush with the bottom edge while
            // scrolling.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Shows the trimmed text length against the limit and turns red once the limit is passed.
 */
@Composable
private fun TemplateCharCounter(draft: TemplateDraft, textColor: Color) {
    // Length is counted after trimming, so "  hi  " counts as 2 and surrounding spaces do not move
    // the counter toward the limit.
    val len = draft.text.trim().length
    // The check is strictly greater, so a length equal to MAX_TEXT_LENGTH still shows in the
    // normal color.
    val over = len > Templates.MAX_TEXT_LENGTH
    // The normal color is the text color at reduced opacity; red marks text over the limit.
    val color = if (over) recordingRed else textColor.copy(alpha = 0.55f)
    // Right-aligned across the full width so the counter sits under the end of the text field.
    Text(
        text = UiStrings.templateCharsUsed(len, Templates.MAX_TEXT_LENGTH),
        color = color,
        fontSize = 10.sp,
        textAlign = TextAlign.End,
        modifier = Modifier.fillMaxWidth(),
    )
}
