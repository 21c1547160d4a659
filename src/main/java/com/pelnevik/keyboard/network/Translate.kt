/*
 * Posts text and a target language as JSON to the translate endpoint and returns only the
 * translated string from the reply. The same optional API key, device id and bearer token headers
 * as the sibling calls are added when non-blank. Failures, including exceptions, become a failed
 * Result; a 401 also sets ApiClient.apiKeyInvalid.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.translate(text: String, targetLanguage: String): Result<String> =
    withContext(Dispatchers.IO) {
        // Building this object cannot fail, so it sits outside the try; serialization happens
        // inside it.
        val body = TranslateRequest(text, targetLanguage)
        try {
            val json = ApiClient.gson.toJson(body)
            val requestBody = json.toRequestBody(ApiClient.JSON)
            val builder = Request.Builder()
                .url("${ApiClient.baseUrl}/keyboard/translate")
                .post(requestBody)

            if (ApiClient.apiKey.isNotBlank()) {
                builder.addHeader("X-API-Key", ApiClient.apiKey)
            }
            if (ApiClient.deviceId.isNotBlank()) {
                builder.addHeader("X-Device-Id", ApiClient.deviceId)
            }
            if (ApiClient.deviceToken.isNotBlank()) {
                builder.addHeader("Authorization", "Bearer ${ApiClient.deviceToken}")
            }

            val response = ApiClient.client.newCall(builder.build()).execute()
            if (response.isSuccessful) {
                val responseJson = response.body?.string() ?: ""
                val result = ApiClient.gson.fromJson(responseJson, TranslateResponse::class.java)
                Result.success(result.translated)
            } else {
                if (response.code == 401) ApiClient.apiKeyInvalid = true
                // The raw error body becomes the exception message, which is empty when the server
                // sends no body.
                Result.failure(ApiException(response.code, response.body?.string() ?: ""))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
