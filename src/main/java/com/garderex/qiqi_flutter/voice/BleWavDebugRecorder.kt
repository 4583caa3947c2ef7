/*
 * Collects raw PCM from a device in memory and saves it as a WAV file under
 * Downloads/QiQiChat/ble_wav. On Android Q and later, open creates a pending MediaStore Downloads
 * entry; on older versions it writes a plain file. appendPcm only buffers bytes. close writes the
 * header and the whole buffer once, then resets. One recording is active at a time, and open first
 * closes any earlier one.
 */
package com.garderex.qiqi_flutter.voice

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BleWavDebugRecorder(
    private val context: Context,
    private val sampleRate: Int = 16000,
    private val channelCount: Int = 1,
    private val bitsPerSample: Int = 16,
) {
    /**
     * Holds all PCM since open and grows without limit, because nothing reaches storage until
     * close.
     */
    private val pcmBuffer = ByteArrayOutputStream()
    private var legacyFile: File? = null
    private var mediaStoreUri: Uri? = null

    /**
     * Used only in log lines; for MediaStore it is a readable label, not a real file path.
     */
    private var filePath: String? = null

    fun open(deviceId: String, deviceName: String) {
        // Closing first finalizes a recording that is still open, so its audio is not lost.
        close()
        pcmBuffer.reset()
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Characters other than letters, digits, underscore and hyphen become underscores, e.g.
        // "QiQi 01" becomes "QiQi_01".
        val safeName = deviceName.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        val fileName = "ble_pcm_debug_${ts}_$safeName.wav"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "audio/wav")
                    put(
                        MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/QiQiChat/ble_wav",
                    )
                    // IS_PENDING 1 hides the entry from other apps until close sets it back to 0.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val insertedUri = context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values,
                )
                if (insertedUri == null) {
                    Log.w("BleWavDebugRecorder", "open: MediaStore insert returned null, falling back")
                    openLegacy(fileName)
                } else {
                    mediaStoreUri = insertedUri
                    filePath = "MediaStore:${Environment.DIRECTORY_DOWNLOADS}/QiQiChat/ble_wav/$fileName"
                }
            } else {
                openLegacy(fileName)
            }
        } catch (e: Exception) {
            // If this fails before any field is set, close later finds nothing open and simply
            // drops the buffered bytes.
            Log.w("BleWavDebugRecorder", "open: failed fileName=$fileName", e)
        }
        Log.d(
            "BleWavDebugRecorder",
            "ble.wav.open path=${filePath} deviceId=$deviceId deviceName=$deviceName",
        )
    }

    private fun openLegacy(fileName: String) {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "QiQiChat/ble_wav",
        )
        dir.mkdirs()
        val file = File(dir, fileName)
        legacyFile = file
        filePath = file.absolutePath
        // Creates the file at once as a header-only WAV; close later overwrites it with the full
        // data.
        flushWav(finalizeMediaStore = false)
    }

    fun appendPcm(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        try {
            pcmBuffer.write(pcm)
        } catch (e: Exception) {
            Log.w("BleWavDebugRecorder", "appendPcm: write failed path=${filePath}", e)
        }
    }

    fun close() {
        if (mediaStoreUri == null && legacyFile == null && filePath == null) {
            pcmBuffer.reset()
            return
        }
        try {
            // A flush failure is only logged, and the state below is still cleared, so the
            // recorder can be opened again.
            flushWav(finalizeMediaStore = true)
        } catch (t: Throwable) {
            Log.w("BleWavDebugRecorder", "close: flush failed path=${filePath}", t)
        }
        Log.d(
            "BleWavDebugRecorder",
            "ble.wav.close pcmBytes=${pcmBuffer.size()} path=${filePath}",
        )
        mediaStoreUri = null
        legacyFile = null
        filePath = null
        pcmBuffer.reset()
    }

    private fun flushWav(finalizeMediaStore: Boolean) {
        val wavBytes = buildWavBytes()
        val uri = mediaStoreUri
        if (uri != null) {
            val resolver = context.contentResolver
            resolver.openOutputStream(uri, "w")?.use { output ->
                output.write(wavBytes)
            } ?: Log.w("BleWavDebugRecorder", "flushWav: failed to open MediaStore output path=${filePath}")
            if (finalizeMediaStore) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.IS_PENDING, 0)
                }
                // Clearing IS_PENDING publishes the entry; this happens only on close.
                resolver.update(uri, values, null, null)
            }
            return
        }
        val legacy = legacyFile ?: return
        FileOutputStream(legacy, false).use { output ->
            output.write(wavBytes)
        }
    }

    // 44 字节 PCM WAV 头 + 缓冲的 PCM 数据
    private fun buildWavBytes(): ByteArray {
        // With the defaults of 16000 Hz, 1 channel and 16 bits, byteRate is 16000*1*16/8 = 32000
        // and blockAlign is 2. One second of audio gives pcmSize 32000 and a RIFF size of 32036.
        val pcmSize = pcmBuffer.size()
        val byteRate = sampleRate * channelCount * bitsPerSample / 8
        val blockAlign = channelCount * bitsPerSample / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        // The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes
        // plus the data.
        header.putInt(36 + pcmSize)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        // 16 is the size of the fmt chunk, and the 1 that follows marks uncompressed PCM.
        header.putInt(16)
        header.putShort(1)
        header.putShort(channelCount.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray())
        header.putInt(pcmSize)
        val headerBytes = header.array()
        val output = ByteArrayOutputStream(44 + pcmSize)
        output.write(headerBytes)
        pcmBuffer.writeTo(output)
        return output.toByteArray()
    }
}
