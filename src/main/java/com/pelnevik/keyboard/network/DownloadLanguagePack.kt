/*
 * Downloads the dictionary pack for one language with a conditional GET. The caller passes the
 * ETag it stored last time. A 304 reply yields a PackDownload flagged true with no content and the
 * same ETag. A 2xx reply yields the body text and the response's ETag, to be kept for the next
 * call. Errors are mapped like the other ApiClient calls.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun downloadLanguagePack(language: String, etag: String?): Result<PackDownload> =
    withContext(Dispatchers.IO) {
        val client = ApiClient
        try {
            val request = Request.Builder()
                .url("${client.baseUrl}/keyboard/dictionary/$language")
                .get()
                .apply {
                    // A null or blank etag makes the request unconditional.
                    if (!etag.isNullOrBlank()) {
                        addHeader("If-None-Match", etag)
                    }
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
            // use closes the response once a branch has read it. The 304 check must stay first:
            // isSuccessful covers only 200 to 299, so a 304 would otherwise fall into the failure
            // branch.
            client.client.newCall(request).execute().use { response ->
                when {
                    // 304: the pack matching the sent ETag is still current
                    response.code == 304 -> Result.success(PackDownload(true, "", etag))
                    response.isSuccessful -> Result.success(
                        PackDownload(false, response.body?.string() ?: "", response.header("ETag"))
                    )
                    else -> {
                        if (response.code == 401) {
                            client.apiKeyInvalid = true
                        }
                        Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
