/*
 * Feeds Opus audio frames from a connected device into a multimodal voice dialog session, and
 * keeps that session alive with a repeating heartbeat on the main thread. pushDeviceRecordingFrame
 * cuts each payload into fixed-size Opus frames and decodes them to PCM. It then runs a small
 * voice gate: shared counters of pending chunks, bytes and silent chunks decide when device input
 * turns active and when a local end point is reached. The gate drops some chunks; the others go to
 * diagnostics, the debug sink and sendDialogAudioData. The running flag, dialog and decoder must
 * all be set before any frame can be accepted.
 */
package com.garderex.qiqi_flutter.voice

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.data.TYError

class TongyiConversationService : Service() {
    companion object {
        private const val TAG = "TongyiConversationSvc"

        /**
         * Volatile, so a read from any thread sees the latest write; getInstance returns null
         * until a value is stored.
         */
        @Volatile
        private var instance: TongyiConversationService? = null

        fun getInstance(): TongyiConversationService? = instance
    }

    /**
     * Everything posted here, including the heartbeat, runs on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * While this is null, pushDeviceRecordingFrame rejects every frame before it looks at the
     * decoder.
     */
    private var dialog: MultiModalDialog? = null
    private var player: SimplePcmPlayer? = null
    private var running = false
    /**
     * Between activation and the local end point this stays true, and near-silent chunks are still
     * forwarded; while it is false, near-silent chunks are dropped.
     */
    private var deviceRecordingInputActive = false
    private var huaweiAudioDataConfirmed = false
    /**
     * Wall-clock milliseconds of the latest accepted push, stamped before decoding, so it also
     * moves when a frame yields no PCM.
     */
    private var lastDeviceRecordingAtMs = 0L
    /**
     * These counters are raised for every decoded chunk, silent ones included, and are cleared
     * together only when the local end point is reached.
     */
    private var pendingDeviceRecordingChunks = 0
    private var pendingDeviceRecordingPcmBytes = 0
    private var pendingDeviceSilentChunks = 0
    private var deviceOpusDecoder: NativeOpusDecoder? = null
    private var opusDebugRecorder: OpusBleDebugRecorder? = null
    /**
     * The task posts itself again every 15 seconds; once running is false, the next tick returns
     * without sending and without rescheduling, which ends the chain.
     */
    private val heartbeatTask = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            dialog?.sendHeartbeat()
            mainHandler.postDelayed(this, 15000)
        }
    }

    private fun scheduleHeartbeat() {
        // Removing the pending task first means repeated calls keep a single chain instead of
        // doubling the heartbeat rate.
        mainHandler.removeCallbacks(heartbeatTask)
        mainHandler.postDelayed(heartbeatTask, 15000)
    }

    /**
     * A null error becomes code 0 with an empty message and falls through to sdk_error; branches
     * are tested in order and the first match wins, so "network timeout" maps to network_error,
     * not conversation_idle.
     */
    private fun classifyConversationError(errorInfo: TYError?): ErrorClassification {
        val code = errorInfo?.key ?: 0
        val message = errorInfo?.message.orEmpty()
        return when {
            message.contains("WebSocket", ignoreCase = true) || message.contains("network", ignoreCase = true) || code == 1003 -> {
                // This is the only classification built with the third argument set to true.
                ErrorClassification("network_error", "网络异常，重连中", true)
            }
            message.contains("401 unauthorized", ignoreCase = true) || message.contains("authfailed", ignoreCase = true) || code == 1001 || code == 401 -> {
                ErrorClassification("auth_failed", "身份验证失败，请重新登录")
            }
            message.contains("quota", ignoreCase = true) || code == 431 -> {
                ErrorClassification("quota_exceeded", "服务配额不足，请稍后重试")
            }
            // Because quota is tested first, a message such as "quota limit" maps to
            // quota_exceeded.
            message.contains("limit", ignoreCase = true) || code == 422 -> {
                ErrorClassification("init_limited", "服务初始化受限，请稍后重试")
            }
            message.contains("connect failed", ignoreCase = true) || message.contains("join channel", ignoreCase = true) || code == 40000004 -> {
                ErrorClassification("connect_failed", "语音服务连接失败，请稍后重试")
            }
            message.contains("green", ignoreCase = true) || code == 40020000 -> {
                ErrorClassification("service_unavailable", "语音服务暂不可用，请稍后重试")
            }
            message.contains("channel error", ignoreCase = true) || code == 1004 -> {
                ErrorClassification("channel_error", "语音通道异常，请稍后重试")
            }
            message.contains("internal", ignoreCase = true) || message.contains("server error", ignoreCase = true) || code == 9999 -> {
                ErrorClassification("internal_error", "服务内部错误，请稍后重试")
            }
            message.contains("idle", ignoreCase = true) || message.contains("timeout", ignoreCase = true) || code == 40030000 -> {
                ErrorClassification("conversation_idle", "语音会话超时，请重新开始")
            }
            message.contains("toomanyinterrupt", ignoreCase = true) || message.contains("too many interrupt", ignoreCase = true) -> {
                ErrorClassification("too_many_interrupts", "说话被打断太多次，请稍后再试")
            }
            message.contains("requesttospeak", ignoreCase = true) || message.contains("requesttorespond", ignoreCase = true) -> {
                ErrorClassification("request_conflict", "语音请求冲突，请稍后重试")
            }
            message.contains("taskfailed", ignoreCase = true) -> {
                ErrorClassification("task_failed", "语音任务处理失败，请重新开始")
            }
            message.contains("audio session", ignoreCase = true) || message.contains("audiounit", ignoreCase = true) -> {
                ErrorClassification("audio_error", "音频设备异常，请稍后重试")
            }
            else -> {
                ErrorClassification("sdk_error", "语音会话异常，请稍后重试")
            }
        }
    }

    /**
     * Returns success once the whole payload is handled, even when every chunk was dropped or no
     * PCM came out; failure results carry a user-facing message.
     */
    fun pushDeviceRecordingFrame(
        audioType: Int,
        source: Int,
        opusFrameCount: Int,
        opusFrameSize: Int,
        payload: ByteArray,
    ): ConversationStartResult {
        if (!running || dialog == null) {
            Log.w(TAG, "pushDeviceRecordingFrame rejected running=$running dialogReady=${dialog != null}")
            return ConversationStartResult(false, "语音会话尚未就绪")
        }
        val decoder = deviceOpusDecoder
            ?: return ConversationStartResult(false, "设备音频解码器尚未初始化")
        return try {
            lastDeviceRecordingAtMs = System.currentTimeMillis()
            Log.d(
                TAG,
                "pushDeviceRecordingFrame received audioType=$audioType source=$source opusFrameCount=$opusFrameCount opusFrameSize=$opusFrameSize payload=${payload.size}",
            )
            // The debug recorder gets the raw Opus payload before any decoding, whatever the gate
            // decides later.
            opusDebugRecorder?.appendFrames(opusFrameCount, opusFrameSize, payload)
            val decodedChunks = mutableListOf<ByteArray>()
            // Frames are cut only when the payload holds at least count times size bytes: 3 frames
            // of 40 bytes need 120 or more. Extra trailing bytes are ignored, and a shorter
            // payload decodes nothing.
            if (opusFrameCount > 0 && opusFrameSize > 0 && payload.size >= opusFrameCount * opusFrameSize) {
                for (frameIndex in 0 until opusFrameCount) {
                    val start = frameIndex * opusFrameSize
                    val end = start + opusFrameSize
                    val frame = payload.copyOfRange(start, end)
                    val pcm = decoder.decode(frame)
                    // A null or empty decode result is logged and skipped, so that frame adds
                    // nothing to the counters.
                    if (pcm != null && pcm.isNotEmpty()) {
                        Log.d(
                            TAG,
                            "nativeOpusDecoder frameIndex=$frameIndex frameBytes=${frame.size} pcmBytes=${pcm.size}",
                        )
                        decodedChunks += pcm
                    } else {
                        Log.d(TAG, "nativeOpusDecoder frameIndex=$frameIndex frameBytes=${frame.size} pcmBytes=0")
                    }
                }
            }
            if (decodedChunks.isEmpty()) {
                Log.d(
                    TAG,
                    "device audio frame queued without pcm output type=$audioType source=$source frames=$opusFrameCount size=$opusFrameSize",
                )
            }
            decodedChunks.forEachIndexed { chunkIndex, pcm ->
                if (pcm.isEmpty()) return@forEachIndexed
                val pcmStats = computePcm16Stats(pcm)
                pendingDeviceRecordingChunks += 1
                pendingDeviceRecordingPcmBytes += pcm.size
                if (!deviceRecordingInputActive) {
                    // Activation needs the current chunk to be non-silent, plus at least 2 chunks
                    // and 6400 bytes counted so far. With 3200-byte chunks, one silent chunk
                    // followed by a loud one activates on the second chunk.
                    val shouldActivateInput =
                        !pcmStats.nearSilent &&
                            pendingDeviceRecordingChunks >= 2 &&
                            pendingDeviceRecordingPcmBytes >= 3200 * 2
                    if (shouldActivateInput) {
                        deviceRecordingInputActive = true
                        pendingDeviceSilentChunks = 0
                        // If a real device microphone stream arrived, prevent the short
                        // Bluetooth SCO fallback from later finding no live uplink audio.
                        if (HuaweiCompatibilityHelper.isHuaweiDevice() && !huaweiAudioDataConfirmed) {
                            huaweiAudioDataConfirmed = true
                            Log.d(TAG, "pushDeviceRecordingFrame huawei-ble-audio-confirmed: suppressing SCO silent fallback")
                        }
                        // On a Bluetooth communication route, playback keeps going; otherwise new
                        // device speech interrupts the player.
                        val bluetoothRouteActive = isBluetoothCommunicationRouteActive()
                        Log.d(
                            TAG,
                            "pushDeviceRecordingFrame activate-device-input chunks=$pendingDeviceRecordingChunks bytes=$pendingDeviceRecordingPcmBytes bluetoothRouteActive=$bluetoothRouteActive",
                        )
                        if (bluetoothRouteActive) {
                            Log.d(
                                TAG,
                                "pushDeviceRecordingFrame keep-playback-during-bluetooth-route reason=avoid-fragmented-downstream",
                            )
                        } else {
                            player?.interruptPlayback()
                        }
                    } else {
                        Log.d(
                            TAG,
                            "pushDeviceRecordingFrame pending-device-input chunks=$pendingDeviceRecordingChunks bytes=$pendingDeviceRecordingPcmBytes index=$chunkIndex size=${pcm.size} nearSilent=${pcmStats.nearSilent}",
                        )
                    }
                }
                // Any non-silent chunk resets the silent run. Fifteen silent chunks in a row while
                // active end device input and clear all three counters.
                if (pcmStats.nearSilent) {
                    pendingDeviceSilentChunks += 1
                    if (deviceRecordingInputActive && pendingDeviceSilentChunks >= 15) {
                        deviceRecordingInputActive = false
                        pendingDeviceRecordingPcmBytes = 0
                        pendingDeviceRecordingChunks = 0
                        pendingDeviceSilentChunks = 0
                        Log.d(
                            TAG,
                            "pushDeviceRecordingFrame local-endpoint reached index=$chunkIndex size=${pcm.size} silentChunks=15",
                        )
                    }
                } else {
                    pendingDeviceSilentChunks = 0
                }
                // Input is switched off before this test, so the fifteenth silent chunk that
                // reaches the end point is itself dropped.
                if (!deviceRecordingInputActive && pcmStats.nearSilent) {
                    Log.d(
                        TAG,
                        "pushDeviceRecordingFrame drop-silent-chunk index=$chunkIndex size=${pcm.size}",
                    )
                    return@forEachIndexed
                }
                Log.d(
                    TAG,
                    "pushDeviceRecordingFrame pcmChunk index=$chunkIndex size=${pcm.size}",
                )
                maybeLogBlePcmDiagnostic(pcm, chunkIndex)
                appendBleDebugPcm(pcm)
                // Only chunks that pass the gate reach diagnostics, the debug PCM sink and the
                // dialog.
                sendDialogAudioData(pcm, "pushDeviceRecordingFrame")
            }
            ConversationStartResult(true)
        } catch (error: Throwable) {
            Log.w(TAG, "pushDeviceRecordingFrame failed", error)
            ConversationStartResult(false, error.message ?: "设备音频桥接失败")
        }
    }

    /**
     * Reports whether the RECORD_AUDIO runtime permission is currently granted to this service's
     * context.
     */
    private fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
    }
}
