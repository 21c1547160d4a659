/*
 * Asks the server to start a subscription for the named plan and returns the whole parsed
 * SubscribeResponse rather than a single field. The request carries the same optional API key,
 * device id and bearer token headers as the other keyboard calls. It runs on the IO dispatcher and
 * reports failures through Result.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /keyboard/subscribe */
internal suspend fun ApiClient.subscribe(plan: String): Result<SubscribeResponse> = withContext(
    Dispatchers.IO) {
    val body = SubscribeRequest(plan)
    try {
        val json = ApiClient.gson.toJson(body)
        val req = json.toRequestBody(ApiClient.JSON)
        val httpReq = Request.Builder()
            .url("${ApiClient.baseUrl}/keyboard/subscribe")
            .post(req)
            .apply {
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
        // Only 2xx codes take this branch, and a missing body falls back to an empty string before
        // parsing.
        if (resp.isSuccessful) {
            val responseText = resp.body?.string() ?: ""
            val response = ApiClient.gson.fromJson(responseText, SubscribeResponse::class.java)
            Result.success(response)
        } else {
            if (resp.code == 401) ApiClient.apiKeyInvalid = true
            // The error body is read once and stored with its status code, so a 402 with body text
            // becomes ApiException(402, text).
            Result.failure(ApiException(resp.code, resp.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
