package com.pelnevik.keyboard.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Голосовой ввод: записывает микрофон (16 кГц, моно, 16 бит PCM) в WAV-файл в cacheDir,
 * который затем отправляется на распознавание как audio/wav.
 */
class VoiceRecorder(private val context: Context) {

    private var audioRecord: AudioRecord? = null
    private var readerThread: Thread? = null
    private var outputFile: File? = null

    @Volatile
    private var isRecording = false

    /** Returns false without the RECORD_AUDIO permission or when the recorder can't start. */
    fun startRecording(): Boolean {
        if (isRecording) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) return false

        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        if (bufferSize <= 0) return false
        val recorder = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize * 2)
        } catch (_: Exception) {
            return false
        }
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return false
        }

        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.wav")
        val output = try {
            FileOutputStream(file).also { it.write(ByteArray(WAV_HEADER_SIZE)) }
        } catch (_: Exception) {
            recorder.release()
            return false
        }
        try {
            recorder.startRecording()
        } catch (_: Exception) {
            output.close()
            file.delete()
            recorder.release()
            return false
        }

        audioRecord = recorder
        outputFile = file
        isRecording = true
        // The PCM data goes straight after a placeholder header that stopRecording fills in.
        readerThread = Thread {
            val buffer = ByteArray(bufferSize)
            output.use { stream ->
                while (isRecording) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    if (read < 0) break
                    if (read > 0) stream.write(buffer, 0, read)
                }
            }
        }.apply { start() }
        return true
    }

    /**
     * Stops the recording and returns the WAV file, or null when nothing was recorded.
     */
    fun stopRecording(): File? {
        if (!isRecording) return null
        finishRecorder()
        val file = outputFile ?: return null
        outputFile = null
        val dataSize = file.length() - WAV_HEADER_SIZE
        if (dataSize <= 0) {
            file.delete()
            return null
        }
        return try {
            RandomAccessFile(file, "rw").use { it.write(wavHeader(dataSize)) }
            file
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    /** Stops any recording in progress and drops its file. */
    fun release() {
        finishRecorder()
        outputFile?.delete()
        outputFile = null
    }

    private fun finishRecorder() {
        isRecording = false
        val recorder = audioRecord ?: return
        audioRecord = null
        // stop() ends a blocked read, so the reader thread finishes and closes the file.
        try { recorder.stop() } catch (_: Exception) {}
        try { readerThread?.join() } catch (_: InterruptedException) {}
        readerThread = null
        recorder.release()
    }

    /** The 44-byte RIFF/WAVE header of 16-bit mono PCM with [dataSize] bytes of samples. */
    private fun wavHeader(dataSize: Long): ByteArray {
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        val header = java.nio.ByteBuffer.allocate(WAV_HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt((dataSize + WAV_HEADER_SIZE - 8).toInt())
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16) // размер блока fmt
        header.putShort(1.toShort()) // PCM
        header.putShort(CHANNELS.toShort())
        header.putInt(SAMPLE_RATE)
        header.putInt(byteRate)
        header.putShort((CHANNELS * BITS_PER_SAMPLE / 8).toShort())
        header.putShort(BITS_PER_SAMPLE.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(dataSize.toInt())
        return header.array()
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNELS = 1
        const val BITS_PER_SAMPLE = 16
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        const val WAV_HEADER_SIZE = 44
    }
}
