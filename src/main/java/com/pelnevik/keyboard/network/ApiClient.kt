/*
 * A singleton HTTP client that sends keyboard text, audio and device or subscription requests to a
 * remote API and returns each outcome as a Kotlin Result. Most calls go through postJson or
 * getJson. transcribeAudio and downloadLanguagePack build their own requests, and each public
 * method turns the response body into a typed value. Every request reads the shared mutable
 * baseUrl, apiKey, deviceId and deviceToken when it is built, so these must be set before the
 * first call. Errors never escape as exceptions: HTTP errors become ApiException, and a 401 also
 * sets apiKeyInvalid.
 */
package com.pelnevik.keyboard.network

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object ApiClient {

    /**
     * The request URL is this value with the endpoint string appended directly, so the value needs
     * no trailing slash because every endpoint starts with one.
     */
    var baseUrl: String = "https://keyboard-api.example/api/v1"
    var apiKey: String = ""
    var deviceId: String = ""
    var deviceToken: String = ""     // bearer-токен устройства
    /**
     * This flag is set to true on any 401 response. It is volatile so that threads reading it see
     * a write made from an IO worker.
     */
    @Volatile var apiKeyInvalid: Boolean = false

    internal val JSON = "application/json; charset=utf-8".toMediaType()
    internal val AUDIO_WAV = "audio/wav".toMediaType()
    internal val gson = Gson()

    /**
     * One shared client is used for all calls. The call timeout caps the whole exchange at 25
     * seconds, even though connecting (up to 6) plus reading (up to 15) would allow 21 per phase.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * A successful reply that has no string "result" field gives success with an empty string, not
     * a failure.
     */
    suspend fun fixSpelling(text: String): Result<String> = withContext(Dispatchers.IO) {
        val body = mapOf("text" to text, "input_type" to "keyboard")
        postJson("/text/fix_spelling", body) { resp ->
            val map = gson.fromJson(resp, Map::class.java)
            map["result"] as? String ?: ""
        }
    }

    suspend fun translate(text: String, targetLanguage: String): Result<String> = withContext(Dispatchers.IO) {
        val body = mapOf("text" to text, "target_language" to targetLanguage, "input_type" to "keyboard")
        postJson("/text/translate", body) { resp ->
            val map = gson.fromJson(resp, Map::class.java)
            map["result"] as? String ?: ""
        }
    }

    suspend fun stylize(text: String, style: String): Result<String> = withContext(Dispatchers.IO) {
        val body = mapOf("text" to text, "style" to style, "input_type" to "keyboard")
        postJson("/text/stylize", body) { resp ->
            val map = gson.fromJson(resp, Map::class.java)
            map["result"] as? String ?: ""
        }
    }

    /**
     * If "replies" is missing or not a list, the result is an empty list. The cast does not check
     * the type of each element.
     */
    suspend fun getSmartReplies(contextText: String): Result<List<String>> = withContext(Dispatchers.IO) {
        val request = mapOf("context_text" to contextText)
        postJson("/text/suggest_replies", request) { resp ->
            val map = gson.fromJson(resp, Map::class.java)
            @Suppress("UNCHECKED_CAST")
            val replies = (map["replies"] as? List<String>) ?: emptyList()
            replies
        }
    }

    /**
     * Выполнение шаблона на сервере.
     * @param command имя команды
     * @param prompt текст промпта
     * @param isPrompt выбирает вид запроса: команда или текстовый промпт
     * @param argument аргумент (например, язык)
     */
    suspend fun runTemplate(command: String, prompt: String, isPrompt: Boolean, argument: String = ""): Result<String> =
        withContext(Dispatchers.IO) {
            // The prompt variant sends only prompt and language, and the command argument is
            // ignored. The command variant sends prompt under the "text" key.
            val endpoint = if (isPrompt) "/text/run_prompt_template" else "/text/run_template"
            val body = if (isPrompt) {
                mapOf("prompt" to prompt, "language" to argument, "input_type" to "keyboard")
            } else {
                mapOf("command" to command, "text" to prompt, "language" to argument, "input_type" to "keyboard")
            }
            // "result" is preferred and "reply" is used only when "result" is absent. If neither
            // is a string, error() throws inside postJson's try, so the caller gets a failed
            // Result rather than a crash.
            postJson(endpoint, body) { resp ->
                val map = gson.fromJson(resp, Map::class.java)
                (map["result"] ?: map["reply"]) as? String ?: error("Пустой ответ сервера")
            }
        }

    /**
     * Синхронизация шаблонов клавиатуры с сервером.
     */
    suspend fun syncTemplates(templates: List<KeyboardTemplateItem>): Result<SyncTemplatesResponse> =
        withContext(Dispatchers.IO) {
            val body = mapOf("templates" to templates)
            postJson("/parsers/sync_templates", body) { resp ->
                gson.fromJson(resp, SyncTemplatesResponse::class.java)
            }
        }


    suspend fun linkDevice(code: String): Result<LinkResponse> = withContext(Dispatchers.IO) {
        postJson("/device/link", mapOf("code" to code)) { resp ->
            gson.fromJson(resp, LinkResponse::class.java) ?: error("Пустой ответ сервера")
        }
    }

    suspend fun checkStatus(): Result<StatusResponse> = withContext(Dispatchers.IO) {
        getJson("/device/status") { resp -> gson.fromJson(resp, StatusResponse::class.java) }
    }

    /**
     * The empty map is serialized as "{}", so the POST still has a JSON body.
     */
    suspend fun checkAi(): Result<AiCheckResponse> = withContext(Dispatchers.IO) {
        postJson("/device/check-ai", emptyMap<String, Any>()) { resp -> gson.fromJson(resp, AiCheckResponse::class.java) }
    }

    /**
     * Регистрация устройства на сервере.
     */
    suspend fun registerDevice(): Result<String> = withContext(Dispatchers.IO) {
        // The current deviceId is sent both in the body and in the X-Device-Id header. If the
        // reply lacks "shadow_code", the result is success with an empty string.
        postJson("/device/register", mapOf("device_id" to deviceId)) { resp ->
            val map = gson.fromJson(resp, Map::class.java)
            map["shadow_code"] as? String ?: ""
        }
    }

    /** Получение прав владельца по коду. */
    suspend fun claimOwner(code: String): Result<OwnerClaimResponse> = withContext(Dispatchers.IO) {
        postJson("/device/owner-claim", mapOf("code" to code)) { resp ->
            gson.fromJson(resp, OwnerClaimResponse::class.java)
        }
    }

    /**
     * Установка тарифа для разработки.
     */
    suspend fun setDevTier(tier: String): Result<String> = withContext(Dispatchers.IO) {
        // The response body is ignored. Any 2xx reply yields success holding the tier that was
        // requested.
        postJson("/device/dev-tier", mapOf("tier" to tier)) { resp ->
            tier
        }
    }

    /**
     * A null response or null options both collapse to an empty list.
     */
    suspend fun findPlaces(text: String): Result<List<PlaceOption>> = withContext(Dispatchers.IO) {
        postJson("/device/find_places", mapOf("text" to text)) { resp ->
            gson.fromJson(resp, PlacesResponse::class.java)?.options ?: emptyList()
        }
    }

    /** Активация промо-кода из клавиатуры. */
    suspend fun redeemPromo(code: String, deviceId: String): Result<PromoRedeemResponse> = withContext(Dispatchers.IO) {
        // The body uses the deviceId parameter, which shadows the object property. The X-Device-Id
        // header added by postJson still carries ApiClient.deviceId, so the two can differ.
        val body = mapOf("code" to code, "device_id" to deviceId)
        postJson("/device/redeem-promo", body) { resp ->
            gson.fromJson(resp, PromoRedeemResponse::class.java)
        }
    }

    /** Начать оформление подписки из клавиатуры. */
    suspend fun subscribe(plan: String): Result<SubscribeResponse> = withContext(Dispatchers.IO) {
        postJson("/device/subscribe", mapOf("plan" to plan)) { resp ->
            gson.fromJson(resp, SubscribeResponse::class.java)
        }
    }

    /** Проверка статуса оплаты подписки по claim-токену. */
    suspend fun subscribeStatus(claimToken: String): Result<SubscribeStatusResponse> = withContext(Dispatchers.IO) {
        // The claim token is placed into the URL path as given.
        getJson("/device/subscribe/claim/$claimToken") { resp ->
            gson.fromJson(resp, SubscribeStatusResponse::class.java)
        }
    }

    /** Восстановить доступ по коду. */
    suspend fun recoverSubscription(code: String): Result<RecoverResponse> = withContext(Dispatchers.IO) {
        postJson("/device/subscription/recover", mapOf("code" to code)) { resp ->
            gson.fromJson(resp, RecoverResponse::class.java)
        }
    }

    /**
     * This call blocks on execute(), so it relies on the public callers having already switched to
     * Dispatchers.IO. The parser runs inside the try, so a parse or cast exception also becomes a
     * failed Result.
     */
    private fun <T, R> postJson(endpoint: String, requestObj: T, parser: (String) -> R): Result<R> {
        return try {
            val requestBody = gson.toJson(requestObj).toRequestBody(JSON)
            val request = Request.Builder()
                .url("$baseUrl$endpoint")
                .post(requestBody)
                .apply {
                    // Each credential header is added only when its value is not blank, so an
                    // unset key sends no header instead of an empty one.
                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                    if (deviceToken.isNotBlank()) addHeader("Authorization", "Bearer $deviceToken")
                }
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // An empty or missing body reaches the parser as "", and Gson then yields null. A
                // parser that dereferences that null throws, and the catch below turns it into a
                // failure.
                val responseBody = response.body?.string() ?: ""
                Result.success(parser(responseBody))
            } else {
                // Only a 401 marks the key invalid. Other codes, such as 403 or 500, become
                // failures without touching the flag.
                if (response.code == 401) apiKeyInvalid = true
                Result.failure(ApiException(response.code, response.body?.string() ?: ""))
            }
        } catch (e: Exception) {
            // IO errors, timeouts, a malformed baseUrl and parser exceptions all end up here as a
            // failed Result.
            Result.failure(e)
        }
    }

    /**
     * Отправка аудиозаписи на сервер для распознавания речи.
     */
    suspend fun transcribeAudio(audioFile: File): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The file is streamed from disk when the request is sent, so it must still exist
            // during the call. It goes out as the multipart part "file" under its own file name.
            val requestBody = audioFile.asRequestBody(AUDIO_WAV)
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", audioFile.name, requestBody)
                .build()

            val request = Request.Builder()
                .url("$baseUrl/audio/transcribe")
                .post(multipartBody)
                .apply {
                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                    if (deviceToken.isNotBlank()) addHeader("Authorization", "Bearer $deviceToken")
                }
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                // A successful reply whose "text" field is missing gives success with an empty
                // transcript.
                val json = gson.fromJson(responseBody, Map::class.java)
                val text = json["text"] as? String ?: ""
                Result.success(text)
            } else {
                if (response.code == 401) apiKeyInvalid = true
                Result.failure(ApiException(response.code, response.body?.string() ?: ""))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Скачивание языкового пакета.
     * Поддерживает кэширование по ETag.
     */
    suspend fun downloadLanguagePack(language: String, etag: String? = null): Result<PackDownload> =
        withContext(Dispatchers.IO) {
            try {
                // The pack file name is the language plus ".aiclang". For example, "ru" requests
                // baseUrl + "/packs/ru.aiclang".
                val request = Request.Builder()
                    .url("$baseUrl/packs/$language.aiclang")
                    .get()
                    .apply {
                        if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                        if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                        if (deviceToken.isNotBlank()) addHeader("Authorization", "Bearer $deviceToken")
                        // The caller's cached ETag is sent only when it is non-blank, which lets
                        // the server answer 304 if the pack is unchanged.
                        if (!etag.isNullOrBlank()) addHeader("If-None-Match", etag)
                    }
                    .build()

                val response = client.newCall(request).execute()
                when {
                    // 304 is checked first because it falls outside isSuccessful (200–299) and
                    // would otherwise land in the error branch. For example, sending etag "x" and
                    // getting 304 gives PackDownload(true, "", "x"), which marks it unchanged and
                    // keeps the caller's tag.
                    response.code == 304 -> Result.success(PackDownload(true, "", etag)).also { response.close() }
                    response.isSuccessful -> {
                        val body = response.body
                        if (body != null) {
                            // The response may not include an ETag header; then etag is null.
                            Result.success(PackDownload(false, body.string(), response.header("ETag")))
                        } else {
                            Result.failure(Exception("Пустое тело ответа"))
                        }
                    }
                    else -> {
                        // Any other status, including redirects that OkHttp does not follow,
                        // becomes an ApiException carrying the status code and error body.
                        if (response.code == 401) apiKeyInvalid = true
                        Result.failure(ApiException(response.code, response.body?.string() ?: ""))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * This is the GET counterpart of postJson, with the same headers, the same 401 handling and
     * the same rule that everything is wrapped in a Result. It also blocks and expects to be
     * called on an IO dispatcher.
     */
    private fun <R> getJson(endpoint: String, parser: (String) -> R): Result<R> {
        return try {
            val request = Request.Builder()
                .url("$baseUrl$endpoint")
                .get()
                .apply {
                    if (apiKey.isNotBlank()) addHeader("X-API-Key", apiKey)
                    if (deviceId.isNotBlank()) addHeader("X-Device-Id", deviceId)
                    if (deviceToken.isNotBlank()) addHeader("Authorization", "Bearer $deviceToken")
                }
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                Result.success(parser(responseBody))
            } else {
                if (response.code == 401) apiKeyInvalid = true
                Result.failure(ApiException(response.code, response.body?.string() ?: ""))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
