/*
 * Redeems a promo code against the promo endpoint on the IO dispatcher, returning the parsed
 * PromoRedeemResponse in a Result. The deviceId parameter shadows the client's own property, so
 * the request body and the X-Device-Id header can carry different ids; the other headers and the
 * 401 handling follow the same rules as the neighbouring calls.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Redeems a promo code for the given device. */
internal suspend fun ApiClient.redeemPromo(
        code: String,
        deviceId: String
): Result<PromoRedeemResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Here deviceId is the parameter, so the body carries the id the caller passed in.
                val json = gson.toJson(PromoRedeemRequest(code, deviceId))
                val body = json.toRequestBody(JSON)

                val request =
                        Request.Builder()
                                .url("$baseUrl/keyboard/promo/redeem")
                                .post(body)
                                .apply {
                                    // apiKey and deviceToken are not shadowed and resolve to the
                                    // client's properties.
                                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                                    // The header carries the client's own device id, not the parameter.
                                    if (this@redeemPromo.deviceId.isNotBlank())
                                            addHeader("X-Device-Id", this@redeemPromo.deviceId)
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
                                    PromoRedeemResponse::class.java
                            )
                    Result.success(result)
                } else {
                    // Non-2xx replies come back as an ApiException with the status code and raw
                    // body text; only 401 also sets apiKeyInvalid.
                    if (response.code == 401) apiKeyInvalid = true
                    Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
