/*
 * Requests reply suggestions for a piece of context text from the smart-reply endpoint, running
 * the blocking call on the IO dispatcher. Credentials are attached under the same non-blank rules
 * as the spell fix, and the parsed suggestions list, or any error, comes back inside a Result.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.getSmartReplies(contextText: String): Result<List<String>> =
        withContext(Dispatchers.IO) {
            try {
                val json = gson.toJson(SmartReplyRequest(contextText))
                val body = json.toRequestBody(JSON)

                val request =
                        Request.Builder()
                                .url("$baseUrl/keyboard/smart-reply")
                                .post(body)
                                .apply {
                                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                                    if (deviceToken.isNotBlank()) {
                                        addHeader("Authorization", "Bearer $deviceToken")
                                    }
                                }
                                .build()

                // execute() blocks until the server answers, which is why the call runs on the IO
                // dispatcher; IO errors thrown here become failures through the catch.
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val result =
                            gson.fromJson(
                                    response.body?.string() ?: "",
                                    SmartReplyResponse::class.java
                            )
                    Result.success(result.suggestions)
                } else {
                    // Only a 401 marks the client's key invalid; any other non-2xx code just
                    // yields an ApiException holding the code and raw body text.
                    if (response.code == 401) apiKeyInvalid = true
                    Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
