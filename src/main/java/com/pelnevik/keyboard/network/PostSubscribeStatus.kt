/*
 * Posts a claim token to the subscribe status endpoint and returns the parsed
 * SubscribeStatusResponse as it arrives. It sends the same optional credential headers as the
 * other keyboard calls and runs the blocking request on Dispatchers.IO. HTTP errors and thrown
 * exceptions both come back as a failed Result.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /keyboard/subscribe/status */
internal suspend fun ApiClient.subscribeStatus(claimToken: String): Result<SubscribeStatusResponse> = withContext(
    Dispatchers.IO) {
    val body = SubscribeStatusRequest(claimToken)
    try {
        val json = ApiClient.gson.toJson(body)
        val req = json.toRequestBody(ApiClient.JSON)
        val httpReq = Request.Builder()
            .url("${ApiClient.baseUrl}/keyboard/subscribe/status")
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
        if (resp.isSuccessful) {
            val responseText = resp.body?.string() ?: ""
            // No field is extracted here; callers receive the whole status object produced by
            // gson.
            Result.success(ApiClient.gson.fromJson(responseText, SubscribeStatusResponse::class.java))
        } else {
            // Only a 401 sets the shared apiKeyInvalid flag, so later calls can read it; other
            // error codes just produce an ApiException.
            if (resp.code == 401) ApiClient.apiKeyInvalid = true
            Result.failure(ApiException(resp.code, resp.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
