/*
 * Writes the raw Opus frames of one BLE connection to a binary file under
 * Download/QiQiChat/ble_opus, each frame prefixed by its 2-byte little-endian length. open creates
 * the file through MediaStore on Android 10 and later, or directly in the public Downloads folder
 * before that. appendFrames then writes to the shared stream, and close flushes and closes it. A
 * null outputStream means no session is open, so appends made before open, after close or after a
 * failed open are ignored.
 */
package com.garderex.qiqi_flutter.voice

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把同一连接会话内收到的 Opus 帧原样落盘到 Download/QiQiChat/ble_opus/。
 * 文件格式为：
 *
 *   <frame_size_lo><frame_size_hi> <opus_payload>
 */
class OpusBleDebugRecorder(private val context: Context) {

    private var outputStream: OutputStream? = null
    private var filePath: String? = null
    private var frameCount = 0L
    private var byteCount = 0L
    private var firstFrameLogged = false

    /** 打开新会话文件。重复调用会先关闭旧的。 */
    fun open(deviceId: String, deviceName: String) {
        // The previous session is closed first, which logs its counts, before the counters are
        // reset for the new one.
        close()
        frameCount = 0
        byteCount = 0
        firstFrameLogged = false
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Any character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "Ear #1" becomes "Ear__1".
        val safeName = deviceName.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        val fileName = "ble_opus_${timestamp}_${safeName}.bin"
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.Downloads.RELATIVE_PATH, "Download/$SUB_DIR")
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    outputStream = resolver.openOutputStream(uri)
                    // The pending flag is cleared right after the stream is opened, before any
                    // frame is written.
                    values.clear()
                    values.put(MediaStore.Downloads.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    filePath = "MediaStore:Download/$SUB_DIR/$fileName"
                } else {
                    Log.w(TAG, "open: MediaStore insert returned null, falling back")
                    openLegacy(fileName)
                }
            } else {
                openLegacy(fileName)
            }
        } catch (throwable: Exception) {
            Log.w(TAG, "open: failed fileName=$fileName", throwable)
        }
        Log.d(TAG, "opus.debug.open path=$filePath deviceId=$deviceId deviceName=$deviceName")
    }

    @Suppress("DEPRECATION")
    private fun openLegacy(fileName: String) {
        val downloads = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS,
        )
        val dir = File(downloads, SUB_DIR)
        dir.mkdirs()
        val file = File(dir, fileName)
        outputStream = FileOutputStream(file, /* append */ false)
        filePath = file.absolutePath
    }

    /**
     * 把一包 notify 按 opusFrameCount × opusFrameSize 切成独立体写进文件，
     * 每个体前面裸写两字节小端长度（不用 Ogg 容器）。
     *
     * 看文件时只要能顺序读【2 字节长度 + N 字节 payload】就能重新组出原始 opus 体。
     */
    fun appendFrames(
        opusFrameCount: Int,
        opusFrameSize: Int,
        payload: ByteArray,
    ) {
        val stream = outputStream ?: return
        // For example, 3 frames of 40 bytes need at least 120 payload bytes. A shorter payload
        // writes nothing, and bytes past 120 are ignored.
        if (opusFrameCount <= 0 || opusFrameSize <= 0 ||
            payload.size < opusFrameCount * opusFrameSize
        ) {
            return
        }
        try {
            for (index in 0 until opusFrameCount) {
                val offset = index * opusFrameSize
                val frame = payload.copyOfRange(offset, offset + opusFrameSize)
                val len = frame.size
                // A 40-byte frame is written as 0x28, 0x00 followed by its 40 bytes, and byteCount
                // grows by 42.
                stream.write(len and 0xFF)
                stream.write((len shr 8) and 0xFF)
                stream.write(frame)
                frameCount += 1
                byteCount += 2 + len
            }
            // Only the first successfully written packet of a session is logged.
            if (!firstFrameLogged) {
                firstFrameLogged = true
                Log.d(
                    TAG,
                    "opus.debug.first_frame frameSize=$opusFrameSize path=$filePath",
                )
            }
        } catch (throwable: Exception) {
            // A failed write skips the rest of this packet; the counters cover only frames written
            // before it.
            Log.w(TAG, "appendFrames: write failed", throwable)
        }
    }

    /** 关闭当前会话文件。MediaStore uri 已写完成，不需要其它收尾工作。 */
    fun close() {
        val stream = outputStream ?: return
        // The field is cleared before flushing, so a second close returns at once and appends stop
        // even if closing fails.
        outputStream = null
        try {
            stream.flush()
            stream.close()
        } catch (throwable: Exception) {
            Log.w(TAG, "close: flush/close failed", throwable)
        }
        Log.d(TAG, "opus.debug.close frames=$frameCount bytes=$byteCount path=$filePath")
        filePath = null
    }

    private companion object {
        private const val TAG = "OpusBleDebugRecorder"
        private const val SUB_DIR = "QiQiChat/ble_opus"
    }
}
