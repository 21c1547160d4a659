/*
 * Fetches the keyboard status with a GET and returns the parsed StatusResponse in a Result. It
 * uses the same credential headers and error mapping as the other ApiClient calls in this package.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun checkStatus(): Result<StatusResponse> = withContext(Dispatchers.IO) {
    val client = ApiClient
    try {
        val request = Request.Builder()
            .url("${client.baseUrl}/keyboard/status")
            .get()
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

        // execute() blocks the thread until the reply arrives, which is why the whole body runs
        // under Dispatchers.IO.
        val response = client.client.newCall(request).execute()
        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            Result.success(client.gson.fromJson(body, StatusResponse::class.java))
        } else {
            // A 401 sets the shared apiKeyInvalid flag, and nothing here clears it again. Other
            // failing codes, such as 404 or 500, leave the flag as it was.
            if (response.code == 401) {
                client.apiKeyInvalid = true
            }
            Result.failure(ApiException(response.code, response.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
