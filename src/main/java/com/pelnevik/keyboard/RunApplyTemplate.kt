/*
 * Runs a message template through the API with the given argument; on success the typed command is
 * replaced by the returned text and a toast confirms it.
 */
package com.pelnevik.keyboard

import android.widget.Toast

import com.pelnevik.keyboard.data.MessageTemplate
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings

internal suspend fun AiKeyBoardService.runApplyTemplate(
    template: MessageTemplate,
    argument: String,
    typedLength: Int
) {
    val result = ApiClient.runTemplate(
        command = template.command,
        prompt = template.text,
        isPrompt = template.isPrompt,
        argument = argument
    )
    // Cleared before either branch, so loading ends on success and failure alike.
    isLoadingAi = false
    result.onSuccess {
        replaceTypedCommand(typedLength, it)
        Toast.makeText(
            this,
            UiStrings.templateApplied(template.command),
            Toast.LENGTH_SHORT
        ).show()
    }
    // The failure toast stays up longer.
    result.onFailure { e ->
        Toast.makeText(
            this,
            describeTemplateFailure(e),
            Toast.LENGTH_LONG
        ).show()
    }
}
