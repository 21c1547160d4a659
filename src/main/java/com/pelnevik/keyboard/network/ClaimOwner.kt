/*
 * Sends an owner claim code to the server as a JSON OwnerClaimRequest and returns the parsed
 * OwnerClaimResponse. The call runs on the IO dispatcher. It adds the X-API-Key, X-Device-Id and
 * Bearer Authorization headers only for non-blank ApiClient values. Both HTTP errors and thrown
 * exceptions are folded into Result.failure.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun claimOwner(code: String): Result<OwnerClaimResponse> = withContext(Dispatchers.IO) {
    val client = ApiClient
    // The payload is built outside the try, so only serialization and the network call are caught.
    val payload = OwnerClaimRequest(code)
    try {
        val json = client.gson.toJson(payload)
        val body = json.toRequestBody(client.JSON)
        val request = Request.Builder()
            .url("${client.baseUrl}/keyboard/owner/claim")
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
            Result.success(client.gson.fromJson(responseBody, OwnerClaimResponse::class.java))
        } else {
            if (response.code == 401) {
                client.apiKeyInvalid = true
            }
            // The error body is passed on as it was received, or as an empty string when there is
            // none.
            Result.failure(ApiException(response.code, response.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
