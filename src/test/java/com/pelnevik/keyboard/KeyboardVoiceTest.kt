/*
 * Checks the mic chip using Robolectric's permission and AudioRecord shadows and the mock server
 * from AiKeyboardBase. With RECORD_AUDIO denied, a tap only shows a toast. Once it is granted, the
 * fake source supplies sound and a second tap stops recording. The captured request is then
 * checked as a multipart WAV upload, and the recognised text must replace the field.
 */
package com.pelnevik.keyboard

import android.Manifest
import com.pelnevik.keyboard.ui.UiStrings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** The mic chip records, a second tap sends the WAV and puts the recognised text in the field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardVoiceTest : AiKeyboardBase() {
    /**
     * The fake audio source is held statically by ShadowAudioRecord, so it is cleared after each
     * test.
     */
    @After fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun secondTapOnMicSendsRecordingAndPutsTextInField() {
        val kb = KeyboardHarness(rule)
        kb.setField("старый текст")

        // With the permission denied, the tap shows recordingFailed instead of starting a
        // recording.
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
        answer(200, """{"text":"Привет из голоса"}""")
        kb.tap(UiStrings.voice)
        assertEquals(UiStrings.recordingStarted, ShadowToast.getTextOfLatestToast())
        // The chip, now labelled recordingShort, stops the recording and sends it.
        kb.tap(UiStrings.recordingShort)

        val request = request()
        assertEquals("/audio/transcribe", request.path)
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        // RIFF opens a WAV file, so finding it shows the recorded audio was sent as WAV.
        assertTrue(body.contains("name=\"file\"") && body.contains("Content-Type: audio/wav") && body.contains("RIFF"))
        kb.awaitUntil { kb.text == "Привет из голоса" }
    }
}
