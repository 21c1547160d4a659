/*
 * Posts an empty JSON object to the keyboard ai-check endpoint and parses a successful reply into
 * AiCheckResponse. The work runs on the IO dispatcher, and credentials come from the shared
 * ApiClient object. Each header is attached only when its value is non-blank. Every outcome is
 * returned as a Result: an HTTP error becomes an ApiException carrying the code and body, and a
 * thrown exception is returned as itself.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun checkAi(): Result<AiCheckResponse> = withContext(Dispatchers.IO) {
    val client = ApiClient
    try {
        // The endpoint takes no fields, so the body sent is just {}.
        val json = client.gson.toJson(emptyMap<String, Any>())
        val body = json.toRequestBody(client.JSON)

        val request = Request.Builder()
            .url("${client.baseUrl}/keyboard/ai-check")
            .post(body)
            .apply {
                if (client.apiKey.isNotBlank()) {
                    addHeader("X-API-Key", client.apiKey)
                }
                if (client.deviceId.isNotBlank()) {
                    addHeader("X-Device-Id", client.deviceId)
                }
                if (client.deviceToken.isNotBlank()) {
                    addHeader("Authorization", "Bearer ${client.deviceToken}")
                }
            }
            .build()

        val response = client.client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            Result.success(client.gson.fromJson(responseBody, AiCheckResponse::class.java))
        } else {
            if (response.code == 401) {
                client.apiKeyInvalid = true
            }
            Result.failure(ApiException(response.code, response.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
