package com.pelnevik.keyboard

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelnevik.keyboard.data.SettingsManager
import com.pelnevik.keyboard.network.ApiClient
import com.pelnevik.keyboard.ui.UiStrings
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** K14: the mic chip records, a second tap sends the WAV and puts the recognised text in the field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardVoiceTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()

    @After fun stop() {
        ShadowAudioRecord.clearSource()
        server.shutdown()
    }

    @Test
    fun secondTapOnMicSendsRecordingAndPutsTextInField() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ApiClient.apiKeyInvalid = false
        SettingsManager(app).apply {
            serverUrl = server.url("/").toString()
            apiKey = "key"
            lastTemplateSyncAt = System.currentTimeMillis()
        }
        val kb = KeyboardHarness(rule)
        kb.setField("старый текст")

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        kb.tap(UiStrings.voice)
        assertEquals(UiStrings.recordingFailed, ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Three buffers of sound, then the microphone reports an error and the reader stops.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                if (reads++ < 3) size else -1
        })
        server.enqueue(MockResponse().setBody("""{"text":"Привет из голоса"}"""))
        kb.tap(UiStrings.voice)
        assertEquals(UiStrings.recordingStarted, ShadowToast.getTextOfLatestToast())
        kb.tap(UiStrings.recordingShort)

        val request = server.takeRequest(30, TimeUnit.SECONDS)!!
        assertEquals("/audio/transcribe", request.path)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("name=\"file\"") && body.contains("Content-Type: audio/wav") && body.contains("RIFF"))
        kb.awaitUntil { kb.text == "Привет из голоса" }
    }
}
