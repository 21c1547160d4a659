/*
 * Posts text and a style name to the stylize endpoint and returns the stylized string from the
 * reply. It follows the same steps as the other keyboard POST calls: a gson-encoded body,
 * credential headers added when set, a blocking execute, and a Result-wrapped outcome.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.stylize(text: String, style: String): Result<String> = withContext(
    Dispatchers.IO) {
    val body = StylizeRequest(text, style)
    try {
        val json = ApiClient.gson.toJson(body)
        val req = json.toRequestBody(ApiClient.JSON)
        val httpReq = Request.Builder()
            .url("${ApiClient.baseUrl}/keyboard/stylize")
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

        // execute() blocks the calling thread, which is why the whole function runs inside
        // withContext(Dispatchers.IO).
        val resp = ApiClient.client.newCall(httpReq).execute()
        if (resp.isSuccessful) {
            val responseBody = resp.body?.string() ?: ""
            val response = ApiClient.gson.fromJson(responseBody, StylizeResponse::class.java)
            Result.success(response.stylized)
        } else {
            if (resp.code == 401) ApiClient.apiKeyInvalid = true
            Result.failure(ApiException(resp.code, resp.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        // Network errors, JSON parse errors and any other Exception thrown above end here as a
        // failed Result rather than propagating to the caller.
        Result.failure(e)
    }
}
