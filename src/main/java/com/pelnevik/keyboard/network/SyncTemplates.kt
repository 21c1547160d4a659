/*
 * Posts a list of keyboard templates as JSON to the template sync endpoint and parses the reply
 * into a SyncTemplatesResponse. The API key, device id and bearer token headers come from
 * ApiClient's shared values, each added only when non-blank. Outcomes, including thrown
 * exceptions, come back as a Result, and a 401 also sets ApiClient.apiKeyInvalid.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Runs the blocking HTTP call off the caller's thread.
suspend fun ApiClient.syncTemplates(templates: List<KeyboardTemplateItem>): Result<SyncTemplatesResponse> =
    withContext(Dispatchers.IO) {
        val body = SyncTemplatesRequest(templates)
        try {
            val json = ApiClient.gson.toJson(body)
            val requestBody = json.toRequestBody(ApiClient.JSON)
            val builder = Request.Builder()
                .url("${ApiClient.baseUrl}/keyboard/templates/sync")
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
                Result.success(ApiClient.gson.fromJson(responseJson, SyncTemplatesResponse::class.java))
            } else {
                // Only a 401 marks the shared key invalid; this function sets the flag but never
                // clears it.
                if (response.code == 401) ApiClient.apiKeyInvalid = true
                Result.failure(ApiException(response.code, response.body?.string() ?: ""))
            }
        } catch (e: Exception) {
            // Network errors and JSON parse errors become a failed Result instead of propagating.
            Result.failure(e)
        }
    }
