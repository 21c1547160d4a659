/*
 * Sends a recovery code to the recover endpoint on the IO dispatcher and returns the parsed
 * RecoverResponse inside a Result. Headers are taken from the client's non-blank credentials; a
 * 401 reply sets apiKeyInvalid, and any other failure is returned, not thrown.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Recovers the subscription using the given recovery code. */
internal suspend fun ApiClient.recoverSubscription(code: String): Result<RecoverResponse> =
        withContext(Dispatchers.IO) {
            try {
                val json = gson.toJson(RecoverRequest(code))
                val body = json.toRequestBody(JSON)

                val request =
                        Request.Builder()
                                .url("$baseUrl/keyboard/recover")
                                .post(body)
                                .apply {
                                    // A header is left out entirely when its value is blank,
                                    // rather than sent empty.
                                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                                    if (deviceToken.isNotBlank()) {
                                        addHeader("Authorization", "Bearer $deviceToken")
                                    }
                                }
                                .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // The parsed object is passed through whole; none of its fields are inspected
                    // here.
                    val result = gson.fromJson(response.body?.string() ?: "", RecoverResponse::class.java)
                    Result.success(result)
                } else {
                    if (response.code == 401) apiKeyInvalid = true
                    // Any non-2xx code other than 401 leaves the key flag untouched and only
                    // yields the ApiException.
                    Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
