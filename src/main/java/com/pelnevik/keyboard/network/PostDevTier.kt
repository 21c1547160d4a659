/*
 * Sends a requested tier to the keyboard dev-tier endpoint and returns the tier string the server
 * reports back. The request runs on Dispatchers.IO and carries whichever credentials ApiClient
 * currently holds. Any outcome, including an HTTP error or a thrown exception, comes back wrapped
 * in a Result.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /keyboard/dev-tier */
internal suspend fun ApiClient.setDevTier(tier: String): Result<String> = withContext(
    Dispatchers.IO) {
    val body = DevTierRequest(tier)
    try {
        val json = ApiClient.gson.toJson(body)
        val req = json.toRequestBody(ApiClient.JSON)
        val httpReq = Request.Builder()
            .url("${ApiClient.baseUrl}/keyboard/dev-tier")
            .post(req)
            .apply {
                // Each credential header is added only when its value is non-blank, so an unset
                // key, device id or token sends no header instead of an empty one.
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
            val response = ApiClient.gson.fromJson(responseText, DevTierResponse::class.java)
            Result.success(response.tier)
        } else {
            // A 401 also sets the shared ApiClient.apiKeyInvalid flag; every other non-2xx code
            // only yields an ApiException with the status code and the body text.
            if (resp.code == 401) ApiClient.apiKeyInvalid = true
            Result.failure(ApiException(resp.code, resp.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
