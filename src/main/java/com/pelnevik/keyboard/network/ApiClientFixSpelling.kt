/*
 * Posts text to the spell-fix endpoint on the IO dispatcher and returns the corrected string, with
 * every outcome, thrown exceptions included, wrapped in a Result. Headers come from the receiving
 * ApiClient's credentials, and a 401 reply sets its apiKeyInvalid flag.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.fixSpelling(text: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val json = gson.toJson(SpellCheckRequest(text))
                val body = json.toRequestBody(JSON)

                val request =
                        Request.Builder()
                                .url("$baseUrl/keyboard/fix-spelling")
                                .post(body)
                                .apply {
                                    // Each header is sent only when its value is non-blank; with a
                                    // blank apiKey and deviceToken "t", only "Authorization:
                                    // Bearer t" and any device id go out.
                                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                                    if (deviceToken.isNotBlank()) {
                                        addHeader("Authorization", "Bearer $deviceToken")
                                    }
                                }
                                .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val result =
                            gson.fromJson(
                                    response.body?.string() ?: "",
                                    SpellCheckResponse::class.java
                            )
                    // Gson returns null for an empty body, so reading corrected then throws and
                    // the catch below reports it as a failure.
                    Result.success(result.corrected)
                } else {
                    if (response.code == 401) apiKeyInvalid = true
                    Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
