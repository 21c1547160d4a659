/*
 * Posts free text as a PlacesRequest to the places endpoint and returns only the options list from
 * the parsed PlacesResponse. Headers, IO dispatching, the 401 flag and error mapping follow the
 * same pattern as the other ApiClient calls in this package.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun findPlaces(text: String): Result<List<PlaceOption>> = withContext(Dispatchers.IO) {
    val client = ApiClient
    val payload = PlacesRequest(text)
    try {
        val json = client.gson.toJson(payload)
        val body = json.toRequestBody(client.JSON)
        val request = Request.Builder()
            .url("${client.baseUrl}/keyboard/places")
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
        // A failure while connecting, such as having no network, throws here and reaches the catch
        // below as Result.failure.
        val response = client.client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            val parsed = client.gson.fromJson(responseBody, PlacesResponse::class.java)
            // Callers receive just the list, not the wrapper object it came in.
            Result.success(parsed.options)
        } else {
            if (response.code == 401) {
                client.apiKeyInvalid = true
            }
            Result.failure(ApiException(response.code, response.body?.string() ?: ""))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
