/*
 * Connects a Flutter method channel to three Android audio features: reading and setting the
 * playback volume as a percentage, keeping the microphone open with a background read loop, and
 * playing a local file as a preview. onMethodCall picks a branch by method name and answers every
 * call through its result. Exceptions from starting capture or preview are turned into channel
 * errors with fixed codes. A volatile flag is shared between the calling thread and the capture
 * thread. The recorder, thread and player fields each hold at most one active instance, and
 * dispose releases both capture and preview.
 */
package com.garderex.qiqi_flutter.capabilities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.garderex.qiqi_flutter.voice.AndroidSystemVolumeController
import com.garderex.qiqi_flutter.voice.SetVolumeResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.thread

class AudioChannelHandler(
    private val context: Context
) : MethodChannel.MethodCallHandler {

    /**
     * Written by stopCapture on the calling thread and read by the capture loop on its own thread;
     * volatile makes the cleared value visible so the loop can end.
     */
    @Volatile
    private var isCapturing = false
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null
    private var previewPlayer: MediaPlayer? = null
    private val volumeController = AndroidSystemVolumeController(context)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlaybackVolumePercent" -> {
                result.success(volumeController.getPlaybackVolumePercent())
            }

            "setPlaybackVolumePercent" -> {
                // A missing argument becomes 0, and out-of-range values are clamped, so 150
                // becomes 100 and -5 becomes 0.
                val percent = (call.argument<Int>("percent") ?: 0).coerceIn(0, 100)
                // A failed set still answers success, carrying the failure's fallback percent, so
                // this branch never returns a channel error.
                val response = when (val outcome = volumeController.setPlaybackVolumePercent(percent)) {
                    is SetVolumeResult.Success -> outcome.appliedPercent
                    is SetVolumeResult.Failure -> outcome.fallbackPercent
                }
                result.success(response)
            }

            "startCapture" -> {
                // startCapture throws when permission is missing, the buffer size is invalid or
                // the recorder fails to initialize; each case reaches Flutter as
                // AUDIO_START_FAILED with the exception message.
                runCatching {
                    startCapture()
                }.onSuccess {
                    result.success(null)
                }.onFailure { error ->
                    result.error("AUDIO_START_FAILED", error.message, null)
                }
            }

            "stopCapture" -> {
                stopCapture()
                result.success(null)
            }

            "isCapturing" -> result.success(isCapturing)

            "playLocalPreviewAudio" -> {
                // A missing path becomes an empty string, which playLocalPreviewAudio rejects with
                // an exception.
                val filePath = call.argument<String>("filePath") ?: ""
                runCatching {
                    playLocalPreviewAudio(filePath)
                }.onSuccess {
                    result.success(null)
                }.onFailure { error ->
                    result.error("AUDIO_PREVIEW_PLAY_FAILED", error.message, null)
                }
            }

            "stopLocalPreviewAudio" -> {
                stopLocalPreviewAudio()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    fun dispose() {
        stopCapture()
        stopLocalPreviewAudio()
    }

    private fun playLocalPreviewAudio(filePath: String) {
        val normalized = filePath.trim()
        if (normalized.isEmpty()) {
            throw IllegalArgumentException("preview audio path is empty")
        }
        if (!File(normalized).exists()) {
            throw IllegalArgumentException("preview audio file does not exist")
        }

        // Releases any preview already playing, so only one player exists at a time.
        stopLocalPreviewAudio()
        val player = MediaPlayer()
        try {
            player.setDataSource(normalized)
            // On completion or error the player releases itself and clears the field; returning
            // true marks the error as handled.
            player.setOnCompletionListener {
                stopLocalPreviewAudio()
            }
            player.setOnErrorListener { _, _, _ ->
                stopLocalPreviewAudio()
                true
            }
            player.prepare()
            player.start()
        } catch (error: Throwable) {
            player.release()
            throw error
        }
        previewPlayer = player
    }

    private fun stopLocalPreviewAudio() {
        val player = previewPlayer
        if (player != null) {
            // Failures while stopping or releasing are ignored, and the field is cleared either
            // way.
            runCatching {
                if (player.isPlaying) {
                    player.stop()
                }
                player.reset()
                player.release()
            }
        }
        previewPlayer = null
    }

    private fun startCapture() {
        // A second start while already capturing does nothing.
        if (isCapturing) {
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            throw IllegalStateException("RECORD_AUDIO permission not granted")
        }

        val sampleRate = 16_000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // getMinBufferSize reports errors as zero or negative values, which cannot size a
        // recorder.
        if (minBufferSize <= 0) {
            throw IllegalStateException("Invalid audio buffer size")
        }

        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            minBufferSize
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("AudioRecord failed to initialize")
        }
        audioRecord = record
        record.startRecording()
        // Set after startRecording so the loop below starts only on a running recorder.
        isCapturing = true

        // Keeps the microphone reading while capturing; the samples are discarded.
        captureThread = thread(start = true, name = "qiqi-audio-capture") {
            val buffer = ByteArray(minBufferSize)
            while (isCapturing) {
                record.read(buffer, 0, buffer.size)
            }
        }
    }

    private fun stopCapture() {
        isCapturing = false
        // Waits at most 200 ms for the loop to see the cleared flag, then stops the recorder
        // whether or not the thread has finished.
        captureThread?.join(200)
        captureThread = null

        // Stop or release failures are swallowed so dispose always goes on to stop the preview.
        audioRecord?.let { recorder ->
            runCatching {
                recorder.stop()
                recorder.release()
            }
        }
        audioRecord = null
    }
}
