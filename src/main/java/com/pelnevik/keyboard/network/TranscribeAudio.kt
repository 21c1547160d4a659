/*
 * Uploads a recorded WAV file to the speech-to-text endpoint and returns just the recognized text
 * from the parsed reply. The file goes as one part of a multipart form, with the same optional API
 * key, device id and bearer token headers that the other ApiClient calls add. Errors, including
 * exceptions, return as a failed Result, and a 401 sets ApiClient.apiKeyInvalid.
 */
package com.pelnevik.keyboard.network

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

// Uploads the recorded audio as multipart form data and returns the recognized text.
suspend fun ApiClient.transcribeAudio(audioFile: File): Result<String> =
    withContext(Dispatchers.IO) {
        try {
            // The body streams from the file when the request is written, so the file must still
            // exist when execute runs.
            val requestBody = audioFile.asRequestBody(ApiClient.AUDIO_WAV)
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", audioFile.name, requestBody)
                .build()

            val builder = Request.Builder()
                .url("${ApiClient.baseUrl}/keyboard/stt")
                .post(multipartBody)

            if (ApiClient.apiKey.isNotBlank()) {
                builder.addHeader("X-API-Key", ApiClient.apiKey)
            }
            if (ApiClient.deviceId.isNotBlank()) {
                builder.addHeader("X-Device-Id", ApiClient.deviceId)
            }
            if (ApiClient.deviceToken.isNotBlank()) {
                builder.addHeader("Authorization", "Bearer ${ApiClient.deviceToken}")
            }

            val response = ApiClient.client.newCall(builder.build()).execute()
            if (response.isSuccessful) {
                val json = response.body?.string() ?: ""
                // Only the text field of the parsed SpeechToTextResponse is returned to the
                // caller.
                Result.success(ApiClient.gson.fromJson(json, SpeechToTextResponse::class.java).text)
            } else {
                if (response.code == 401) ApiClient.apiKeyInvalid = true
                // This error message holds the status code and reason phrase, not the response
                // body, which is closed unread.
                response.close()
                // Code and message come from the status line, so they stay readable after close; a
                // 503 gives "HTTP 503: " plus the phrase.
                Result.failure(ApiException(response.code, "HTTP ${response.code}: ${response.message}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
