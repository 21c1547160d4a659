/*
 * Checks ApiClient's request and error rules against a MockWebServer. Each test enqueues canned
 * responses, calls a client method, then reads back the result and the recorded request. The
 * server answers in the order the responses were enqueued, one per call. ApiClient is set up
 * through shared mutable properties: the base URL, key, device id, token and apiKeyInvalid. So
 * start() sets all of them before each test, and stop() clears the invalid-key flag so that a 401
 * in one test does not carry into the next.
 */
package com.pelnevik.keyboard.network

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApiClientRulesTest {
    private val server = MockWebServer()

    @Before fun start() {
        // The server root ends in a slash, and the path checks below expect "/device/find_places"
        // exactly, so the slash is dropped.
        ApiClient.baseUrl = server.url("/").toString().removeSuffix("/")
        ApiClient.apiKey = "key1"
        ApiClient.deviceId = "dev1"
        ApiClient.deviceToken = "tok1"
        ApiClient.apiKeyInvalid = false
    }

    @After fun stop() {
        ApiClient.apiKeyInvalid = false
        server.shutdown()
    }

    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Casts the failure to ApiException, so a success or any other exception type throws here and
     * fails the test.
     */
    private fun failureCode(result: Result<*>) = (result.exceptionOrNull() as ApiException).code

    @Test
    fun errorsCarryTheirCodeAndOnly401MarksTheKeyInvalid() = runBlocking {
        answer(409, "used")
        val linked = ApiClient.linkDevice("c")
        assertEquals(409, failureCode(linked))
        assertEquals("used", linked.exceptionOrNull()!!.message)
        answer(404)
        assertEquals(404, failureCode(ApiClient.checkStatus()))
        // A 200 with an empty body still fails for fixSpelling, and none of 409, 404 or this
        // failure marks the key as invalid.
        answer(200, "")
        assertTrue(ApiClient.fixSpelling("x").isFailure)
        assertFalse(ApiClient.apiKeyInvalid)

        answer(401)
        assertEquals(401, failureCode(ApiClient.checkStatus()))
        assertTrue(ApiClient.apiKeyInvalid)
        // Clears the flag so the next 401 shows that checkAi sets it by itself.
        ApiClient.apiKeyInvalid = false
        answer(401)
        assertEquals(401, failureCode(ApiClient.checkAi()))
        assertTrue(ApiClient.apiKeyInvalid)
    }

    @Test
    fun findPlacesSendsTheTextWithCredentialsAndReadsTheOptions() = runBlocking {
        answer(200, """{"options":[{"name":"Cafe","address":"Main st 1","lat":1.5,"lon":2.5,"map_url":"https://m/x"}]}""")
        val place = ApiClient.findPlaces("coffee").getOrThrow().single()
        assertEquals(listOf("Cafe", "Main st 1", "https://m/x"), listOf(place.name, place.address, place.map_url))
        val request = server.takeRequest()
        assertEquals("POST /device/find_places", "${request.method} ${request.path}")
        assertEquals("""{"text":"coffee"}""", request.body.readUtf8())
        assertEquals(listOf("key1", "dev1", "Bearer tok1"),
            listOf(request.getHeader("X-API-Key"), request.getHeader("X-Device-Id"), request.getHeader("Authorization")))
        // A JSON object without "options" gives an empty list, not a failure.
        answer(200, "{}")
        assertEquals(emptyList<PlaceOption>(), ApiClient.findPlaces("x").getOrThrow())
    }

    @Test
    fun languagePackIsNotModifiedDownloadedWithItsEtagOrFails() = runBlocking {
        answer(304)
        // A 304 gives a PackDownload whose first field is true, with empty text and the same tag
        // that was sent.
        assertEquals(PackDownload(true, "", "v1"), ApiClient.downloadLanguagePack("de", "v1").getOrThrow())
        val conditional = server.takeRequest()
        assertEquals("/packs/de.aiclang", conditional.path)
        assertEquals("v1", conditional.getHeader("If-None-Match"))

        // No response code is set, so MockResponse's default 200 applies; the body and the new
        // ETag come back with the first field false.
        server.enqueue(MockResponse().setBody("haus\nhund").setHeader("ETag", "v2"))
        assertEquals(PackDownload(false, "haus\nhund", "v2"), ApiClient.downloadLanguagePack("de").getOrThrow())
        // Called without a known tag, the client sends no If-None-Match header.
        assertNull(server.takeRequest().getHeader("If-None-Match"))

        answer(404)
        assertEquals(404, failureCode(ApiClient.downloadLanguagePack("xx")))
    }
}
