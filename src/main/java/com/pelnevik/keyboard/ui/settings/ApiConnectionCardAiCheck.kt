package com.pelnevik.keyboard.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal class ApiConnectionCardAiCheck(
    private val context: Context,
    private val aiMessage: MutableState<String>,
    private val isCheckingAi: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A null result means the check did not finish within the timeout.
        val res = try {
            withTimeoutOrNull(25_000L) { ApiClient.checkAi() }
        } catch (e: CancellationException) {
            // A closed screen stops the check here, with no result and no toast.
            throw e
        } catch (e: Exception) {
            // Exceptions thrown by checkAi become a failure result, so they produce the same error
            // message as a returned failure.
            Result.failure(e)
        }

        val msg = when {
            res == null -> UiStrings.aiCheckTimeout
            res.isSuccess -> UiStrings.aiOk
            else -> UiStrings.aiError(res.exceptionOrNull()?.message)
        }

        aiMessage.value = msg
        // The flag is cleared on every outcome, including timeout and failure, so the button label
        // always leaves its checking state.
        isCheckingAi.value = false
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
