/*
 * Sends a command, a prompt, an isPrompt flag and an argument to the template endpoint and returns
 * only the text field of the reply. Like the other keyboard calls, it attaches whichever
 * credentials are set, runs the blocking request on Dispatchers.IO and returns a Result.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.runTemplate(command: String, prompt: String, isPrompt: Boolean, argument: String): Result<String> = withContext(
    Dispatchers.IO) {
    // The four parameters are passed to TemplateRequest by position, so their order here must
    // match that constructor's order.
    val body = TemplateRequest(command, prompt, isPrompt, argument)
    try {
        val json = ApiClient.gson.toJson(body)
        val req = json.toRequestBody(ApiClient.JSON)
        val httpReq = Request.Builder()
            .url("${ApiClient.baseUrl}/keyboard/template")
            .post(req)
            .apply {
                // Blank credentials are skipped, so a device without a token still sends its key
                // and id headers.
                if (ApiClient.apiKey.isNotBlank()) {
                    addHeader("X-API-Key", ApiClient.apiKey)
                }
                if (ApiClient.deviceId.isNotBlank()) {
                    addHeader("X-Device-Id", ApiClient.deviceId)
                }
                if (ApiClient.deviceToken.isNotBlank()) {
                    addHeader("Authorization", "Bearer ${ApiClient.deviceToken}")
                }
            }
            .build()

        val resp = ApiClient.client.newCall(httpReq).execute()
        if (resp.isSuccessful) {
            val responseText = resp.body?.string() ?: ""
            val response = ApiClient.gson.fromJson(responseText, TemplateResponse::class.java)
            // Only the text field of TemplateResponse is returned; any other fields in the reply
            // are dropped.
            Result.success(response.text)
        } else {
            if (resp.code == 401) ApiClient.apiKeyInvalid = true
            Result.failure(ApiException(resp.code, resp.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
