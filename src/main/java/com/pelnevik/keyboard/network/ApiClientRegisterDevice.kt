/*
 * Registers the device at the register endpoint on the IO dispatcher and returns the api_key field
 * of the reply inside a Result. The request carries no data of its own, only whatever credentials
 * the client already holds as headers, and a 401 reply sets apiKeyInvalid.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Registers the device with the backend and returns the issued API key.
 */
internal suspend fun ApiClient.registerDevice(): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                // Unit is serialized so the POST still carries a JSON body built the same way as
                // in the other calls.
                val json = gson.toJson(Unit)
                val body = json.toRequestBody(JSON)

                val request =
                        Request.Builder()
                                .url("$baseUrl/keyboard/register")
                                .post(body)
                                .apply {
                                    // With a blank key the X-API-Key header is left out, and the
                                    // request is still sent.
                                    if (apiKey.isNotBlank()) {
                                        addHeader("X-API-Key", apiKey)
                                    }
                                    if (deviceId.isNotBlank()) {
                                        addHeader("X-Device-Id", deviceId)
                                    }
                                    if (deviceToken.isNotBlank()) {
                                        addHeader("Authorization", "Bearer $deviceToken")
                                    }
                                }
                                .build()

                val response: Response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val result = gson.fromJson(response.body?.string() ?: "", RegisterResponse::class.java)
                    // As with the spell fix, an empty body parses to null, so the api_key access
                    // throws into the catch and yields a failure.
                    Result.success(result.api_key)
                } else {
                    if (response.code == 401) {
                        apiKeyInvalid = true
                    }
                    Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
