/*
 * Exchanges a link code for a LinkResponse from the link endpoint, doing the blocking call on the
 * IO dispatcher and wrapping every outcome in a Result. Headers follow the client's non-blank
 * credentials, and a 401 reply sets apiKeyInvalid.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Links this device using the given code. */
internal suspend fun ApiClient.linkDevice(code: String): Result<LinkResponse> =
        withContext(Dispatchers.IO) {
            try {
                val json = gson.toJson(LinkRequest(code))
                val body = json.toRequestBody(JSON)

                val request =
                        Request.Builder()
                                .url("$baseUrl/keyboard/link")
                                .post(body)
                                .apply {
                                    // A header is sent only if its value is non-blank, so a client
                                    // holding no token still sends the request, just without
                                    // Authorization.
                                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                                    if (deviceToken.isNotBlank()) {
                                        addHeader("Authorization", "Bearer $deviceToken")
                                    }
                                }
                                .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // The parsed LinkResponse is returned whole, and none of its fields are
                    // checked here. An empty body parses to null and becomes a failure.
                    val result =
                            gson.fromJson(
                                    response.body?.string() ?: "",
                                    LinkResponse::class.java
                            ) ?: error("Пустой ответ сервера")
                    Result.success(result)
                } else {
                    if (response.code == 401) apiKeyInvalid = true
                    // Any non-2xx reply becomes an ApiException with the status code and the body
                    // text, or an empty string when there is no body.
                    Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                }
            } catch (e: Exception) {
                // This also catches the IllegalStateException thrown by error() above, along with
                // IO and JSON parsing errors.
                Result.failure(e)
            }
        }
