/*
 * Runs a voice-conversation service that captures microphone PCM through TYAudioRecorder, screens
 * each frame and forwards it to the MultiModalDialog, and keeps a capped 16 kHz WAV dump of BLE
 * PCM that can be replayed through the player. Frames enter via recorderCallback. Suppression and
 * null checks come first, then a throttled diagnostic computes signal stats and drives three
 * silence watchdogs (a switch to the phone mic, SCO recovery and SCO restart), and only then are
 * silent or BLE-Opus-route frames dropped and the rest sent. ensureRecorderProfile owns the
 * recorder's lifetime. Counters are plain fields shared between the recorder callback and
 * main-thread work posted through mainHandler.
 */
package com.garderex.qiqi_flutter.voice

import android.app.Service
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.record.TYAudioRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TongyiConversationService : Service() {
    companion object {
        private const val TAG = "TongyiConversationSvc"
        // 15 s of 16 kHz mono 16-bit PCM.
        private const val BLE_DEBUG_MAX_BYTES = 16000 * 2 * 15

        /**
         * Volatile so a reference written on one thread is seen by getInstance on another;
         * getInstance just returns the current value, which is null while nothing has been stored.
         */
        @Volatile
        private var instance: TongyiConversationService? = null

        fun getInstance(): TongyiConversationService? = instance
    }

    /**
     * Pairs an Android audio source with whether the dialog should treat it as having internal
     * echo cancellation; only COMMUNICATION sets that flag. MEDIA_FALLBACK and the second entry
     * share a source, but ensureRecorderProfile compares profiles, not sources, so switching
     * between them still rebuilds the recorder.
     */
    private enum class RecorderProfile(val audioSource: Int, val useInternalAec: Boolean) {
        COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, true),
        HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
        HUAWEI_MIC(MediaRecorder.AudioSource.MIC, false),
        HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, false),
        MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, false)
    }

    /**
     * Posts the phone-mic fallback and SCO recovery to the main looper instead of running them
     * inside the recorder callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var dialog: MultiModalDialog? = null
    private var recorder: TYAudioRecorder? = null
    private var player: SimplePcmPlayer? = null

    private var bleDebugWavFile: File? = null
    private var bleWavDebugRecorder: BleWavDebugRecorder? = null
    /**
     * Holds every PCM byte written to the current debug WAV, capped at BLE_DEBUG_MAX_BYTES (480000
     * bytes); each flush rewrites the file from this buffer.
     */
    private var bleDebugWavBuffer = ByteArrayOutputStream()

    private var deviceRecordingInputActive = false
    private var currentAudioRouteMode: String = ""
    private var currentRecorderProfile: RecorderProfile? = null
    private var lastRecorderBuildAtMs: Long = 0L
    private var lastLocalBargeInSkipLogAtMs = 0L
    private var lastMicDiagnosticLogAtMs = 0L
    /**
     * Silence watchdog counters: each counts consecutive near-silent diagnostics for its own check
     * and is reset by a non-silent one; scoSilentRecoveryAttempts caps SCO recovery at two tries.
     */
    private var scoConsecutiveSilentDiagnostics = 0
    private var scoSilentRecoveryAttempts = 0
    private var huaweiConsecutiveSilentDiagnostics = 0
    /**
     * Once a non-silent diagnostic is seen on the device-specific path, this stays true and the
     * phone-mic fallback check is skipped.
     */
    private var huaweiAudioDataConfirmed = false
    private var scoDisconnectedSilentCount = 0
    private var scoSilentRecoveryInProgress = false

    /**
     * Order matters here: suppression is checked before the null check, so skips are logged even
     * for empty callbacks, and diagnostics run before the route check, so the watchdogs keep
     * working on the BLE Opus route where mic audio is never sent.
     */
    private val recorderCallback = object : RecorderCallback() {
        override fun onRecorderError(errorCode: Int, msg: String?) {
            android.util.Log.e(TAG, "onRecorderError code=$errorCode msg=$msg")
            super.onRecorderError(errorCode, msg)
        }

        override fun onRecorderData(data: ByteArray?, len: Int, firstPack: Boolean) {
            if (shouldSuppressLocalMicCapture()) {
                // The first matching condition names the reason, so a dialog that is not ready
                // wins over active playback.
                val skipReason = when {
                    !dialogReady -> "dialog-not-ready"
                    player?.isPlaybackActive() == true -> "tts-playing"
                    currentPlaybackState() != PlaybackState.IDLE -> "playback-state=${currentPlaybackState().getValue()}"
                    else -> "capture-suppressed"
                }
                maybeLogLocalBargeInSkipped(len, skipReason)
                return
            }
            val bytes = data
            if (bytes == null || len <= 0) {
                return
            }
            // Stats are non-null only on diagnostic ticks (the first pack, or at least 1 s since
            // the last tick), so only those frames can be dropped as silent; a silent frame
            // between ticks is still sent.
            val stats = maybeLogMicDiagnostic(bytes = bytes, len = len, firstPack = firstPack)
            if (shouldDropSilentLocalMicFrame(stats)) {
                return
            }
            if (currentAudioRouteMode == "android_huawei_ble_opus") {
                return
            }
            // Copies just len bytes, so nothing past the valid length is sent, and the dialog gets
            // an array of its own.
            val audioData = ByteArray(len)
            System.arraycopy(bytes, 0, audioData, 0, len)
            sendDialogAudioData(audioData, "local-mic")
        }
    }

    /**
     * Rebuilds the recorder only when none exists or the profile changes; otherwise it keeps the
     * current recorder and resumes it if asked. The echo-cancellation flag is set on every call,
     * before the early return. On rebuild the old recorder is paused and released inside
     * runCatching, so a failure there does not stop the new one from being built with the
     * profile's audio source.
     */
    private fun ensureRecorderProfile(profile: RecorderProfile, resumeAfterCreate: Boolean) {
        val mappingChanged = recorder == null || currentRecorderProfile != profile
        currentRecorderProfile = profile
        // WebSocket 音频处理标记应跟随录音源能力切换，
        // 手机路线/华为远端路线都不具备内置 AEC 语义。
        MultiModalDialog.wsUseInternalAEC = profile.useInternalAec
        if (!mappingChanged) {
            if (resumeAfterCreate) {
                recorder?.resume()
            }
            return
        }
        android.util.Log.i(
            TAG,
            "rebuildRecorder profile=${profile.name} source=${profile.audioSource} internalAec=${profile.useInternalAec}"
        )
        ensureMicrophoneForegroundType()
        runCatching { recorder?.pause() }
        runCatching { recorder?.release() }
        lastRecorderBuildAtMs = System.currentTimeMillis()
        recorder = TYAudioRecorder("", this, recorderCallback, profile.audioSource)
        logRecorderRoutingSnapshot(stage = "recorder-rebuilt", profile = profile)
        scheduleRecorderRoutingDiagnostic(profile = profile, stage = "after-rebuild")
        if (resumeAfterCreate) {
            recorder?.resume()
        }
    }

    /**
     * Limits the skip log to one line per 3 s, because suppression is checked on every incoming
     * frame.
     */
    private fun maybeLogLocalBargeInSkipped(len: Int, reason: String?) {
        val now = System.currentTimeMillis()
        if (now - lastLocalBargeInSkipLogAtMs < 3_000L) {
            return
        }
        lastLocalBargeInSkipLogAtMs = now
        android.util.Log.d(
            TAG,
            "onRecorderData skip-local-barge-in len=$len reason=$reason"
        )
    }

    /**
     * Runs at most once per second (always on the first pack), computes PCM16 stats and feeds the
     * silence watchdogs; it returns null when throttled. The timestamp is shared with
     * maybeLogBlePcmDiagnostic, so the two throttle each other.
     */
    private fun maybeLogMicDiagnostic(bytes: ByteArray, len: Int, firstPack: Boolean): Pcm16Stats? {
        val now = System.currentTimeMillis()
        if (!firstPack && now - lastMicDiagnosticLogAtMs < 1_000L) {
            return null
        }
        lastMicDiagnosticLogAtMs = now
        val stats = computePcm16Stats(bytes)
        android.util.Log.d(
            TAG,
            "onRecorderData diagnostic len=$len firstPack=$firstPack samples=${stats.samples} rms=${stats.rms} peak=${stats.peak} zeroPct=${stats.zeroPercent} nearSilent=${stats.nearSilent} deviceInputActive=$deviceRecordingInputActive routeActive=${isBluetoothCommunicationRouteActive()}"
        )

        val playbackActive = player?.isPlaybackActive() == true
        // The device-specific check runs only until real audio is confirmed and never during
        // playback. Three near-silent diagnostics in a row, each at least 1 s apart, post the
        // switch to the phone mic. On the BLE Opus route it only logs, leaving that route waiting
        // for device frames.
        if (HuaweiCompatibilityHelper.isHuaweiDevice() && !huaweiAudioDataConfirmed && !playbackActive) {
            if (currentAudioRouteMode == "android_huawei_ble_opus") {
                android.util.Log.d(
                    TAG,
                    "skip huawei silent fallback while waiting for BLE device audio frame zeroPct=${stats.zeroPercent} routeActive=${isBluetoothCommunicationRouteActive()}"
                )
            } else if (stats.nearSilent) {
                huaweiConsecutiveSilentDiagnostics++
                if (huaweiConsecutiveSilentDiagnostics >= 3) {
                    android.util.Log.w(
                        TAG,
                        "huawei silent fallback triggered: $huaweiConsecutiveSilentDiagnostics consecutive silent frames, switching to phone mic + bluetooth media playback"
                    )
                    mainHandler.post {
                        fallbackToPhoneMicOnHuawei()
                    }
                }
            } else {
                huaweiAudioDataConfirmed = true
                huaweiConsecutiveSilentDiagnostics = 0
            }
        }

        // SCO recovery applies only while the Bluetooth communication route is up, no device
        // recording input is active, nothing is playing and no recovery is running. Five silent
        // diagnostics in a row post an attempt, with at most two attempts until a non-silent
        // diagnostic resets both counters.
        if (!scoSilentRecoveryInProgress && isBluetoothCommunicationRouteActive() && !deviceRecordingInputActive && !playbackActive) {
            if (stats.nearSilent) {
                scoConsecutiveSilentDiagnostics++
                if (scoConsecutiveSilentDiagnostics >= 5 && scoSilentRecoveryAttempts < 2) {
                    android.util.Log.w(
                        TAG,
                        "sco silent recovery triggered: $scoConsecutiveSilentDiagnostics consecutive silent frames on SCO, attempt=${scoSilentRecoveryAttempts + 1}/2"
                    )
                    mainHandler.post {
                        attemptScoSilentRecovery()
                    }
                }
            } else {
                scoConsecutiveSilentDiagnostics = 0
                scoSilentRecoveryAttempts = 0
            }
        }

        // An empty route mode counts as phone mode, so the SCO-restart check stays off before any
        // route is set.
        val isPhoneMode = currentAudioRouteMode == "phone_mic_only"
            || currentAudioRouteMode == "android_phone_mode"
            || currentAudioRouteMode.isEmpty()
        // Fires when the route is not phone mode but the Bluetooth route is down. After five
        // silent diagnostics it calls enableBluetoothSco directly rather than through mainHandler.
        // Success clears the counter. Failure emits the route error and leaves the counter at five
        // or more, so the next silent diagnostic tries again.
        if (!scoSilentRecoveryInProgress && !isBluetoothCommunicationRouteActive() && !isPhoneMode && !playbackActive) {
            if (stats.nearSilent) {
                scoDisconnectedSilentCount++
                if (scoDisconnectedSilentCount >= 5) {
                    android.util.Log.w(
                        TAG,
                        "sco disconnected recovery triggered: $scoDisconnectedSilentCount consecutive silent frames while SCO unexpectedly down, attempting restart routeMode=$currentAudioRouteMode"
                    )
                    val recovered = enableBluetoothSco()
                    if (recovered) {
                        android.util.Log.i(TAG, "sco disconnected recovery: SCO restarted successfully")
                        scoDisconnectedSilentCount = 0
                    } else {
                        android.util.Log.w(TAG, "sco disconnected recovery: SCO restart failed, emitting error")
                        emitConversationRouteError("蓝牙通话链路异常断开，请尝试重新连接设备")
                    }
                }
            } else {
                scoDisconnectedSilentCount = 0
            }
        } else if (isBluetoothCommunicationRouteActive()) {
            scoDisconnectedSilentCount = 0
        }

        return stats
    }

    /**
     * Null stats mean the frame fell between diagnostic ticks, so it is kept.
     */
    private fun shouldDropSilentLocalMicFrame(stats: Pcm16Stats?): Boolean {
        if (stats == null) {
            return false
        }
        return stats.nearSilent
    }

    /**
     * Drops audio with a warning when no dialog exists. runCatching keeps any exception from
     * sendAudioData inside this method and logs it instead of letting it reach the recorder
     * callback.
     */
    private fun sendDialogAudioData(
        pcm: ByteArray,
        source: String
    ) {
        val activeDialog = dialog ?: run {
            android.util.Log.w(
                TAG,
                "$source sendAudioData skipped dialogReady=false bytes=${pcm.size}"
            )
            return
        }
        val sendResult = runCatching { activeDialog.sendAudioData(pcm) }
        sendResult.onSuccess {
            android.util.Log.d(TAG, "$source sendAudioData bytes=${pcm.size}")
        }
        sendResult.onFailure { error ->
            android.util.Log.w(
                TAG,
                "$source sendAudioData failed bytes=${pcm.size}",
                error
            )
        }
    }

    /**
     * BLE-side counterpart of maybeLogMicDiagnostic: it uses the same 1 s throttle and stats but
     * only logs, with no watchdogs and no return value.
     */
    private fun maybeLogBlePcmDiagnostic(pcm: ByteArray, index: Int) {
        val now = System.currentTimeMillis()
        if (now - lastMicDiagnosticLogAtMs < 1_000L) {
            return
        }
        lastMicDiagnosticLogAtMs = now
        val stats = computePcm16Stats(pcm)
        android.util.Log.d(
            TAG,
            "blePcmDiagnostic index=$index bytes=${pcm.size} samples=${stats.samples} rms=${stats.rms} peak=${stats.peak} zeroPct=${stats.zeroPercent} nearSilent=${stats.nearSilent}"
        )
    }

    /**
     * Picks the cached debug file if it still exists, otherwise the newest .wav in the debug
     * directory by modification time. Caching the choice also makes later appendBleDebugPcm
     * flushes write into that file. Playback is interrupted before queueing. Returns false on a
     * missing file, a read failure, a header-only file or a missing player.
     */
    fun playLastBleDebugWav(): Boolean {
        val cachedFile = bleDebugWavFile
        val selectedFile = if (cachedFile != null && cachedFile.exists()) {
            cachedFile
        } else {
            getBleDebugWavDir().listFiles()
                ?.filter { it.isFile && it.extension.equals("wav", ignoreCase = true) }
                ?.maxByOrNull { it.lastModified() }
        }

        if (selectedFile == null || !selectedFile.exists()) {
            android.util.Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=file-missing dir=${getBleDebugWavDir().absolutePath}"
            )
            return false
        }

        bleDebugWavFile = selectedFile
        android.util.Log.d(
            TAG,
            "playLastBleDebugWav selected path=${selectedFile.absolutePath} fileBytes=${selectedFile.length()}"
        )

        val fileBytes = runCatching { selectedFile.readBytes() }.getOrElse { error ->
            android.util.Log.w(
                TAG,
                "playLastBleDebugWav read failed path=${selectedFile.absolutePath}",
                error
            )
            return false
        }

        // A file of 44 bytes or fewer holds at most the header, so it has no sample data to play.
        if (fileBytes.size <= 44) {
            android.util.Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=wav-empty path=${selectedFile.absolutePath}"
            )
            return false
        }

        // Skip the 44-byte WAV header.
        val pcmBytes = fileBytes.copyOfRange(44, fileBytes.size)
        if (pcmBytes.isEmpty()) {
            android.util.Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=pcm-empty path=${selectedFile.absolutePath}"
            )
            return false
        }

        val activePlayer = player
        if (activePlayer == null) {
            android.util.Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=player-not-ready path=${selectedFile.absolutePath}"
            )
            return false
        }

        activePlayer.interruptPlayback()
        activePlayer.enqueue(pcmBytes)
        android.util.Log.d(
            TAG,
            "playLastBleDebugWav queued bytes=${pcmBytes.size} path=${selectedFile.absolutePath}"
        )
        return true
    }

    /**
     * Creates the timestamped file name on the first data, then appends up to the cap. Example:
     * with 479000 bytes buffered and a 2000-byte chunk, remaining is 1000, so only the first 1000
     * bytes go to the buffer and to bleWavDebugRecorder, and later chunks are skipped. Every
     * accepted chunk triggers a full-file rewrite.
     */
    private fun appendBleDebugPcm(pcm: ByteArray) {
        if (pcm.isEmpty()) {
            return
        }
        if (bleDebugWavFile == null) {
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            bleDebugWavFile = File(getBleDebugWavDir(), "ble_pcm_debug_$stamp.wav")
            android.util.Log.d(
                TAG,
                "appendBleDebugPcm create path=${bleDebugWavFile?.absolutePath}"
            )
        }
        val remaining = BLE_DEBUG_MAX_BYTES - bleDebugWavBuffer.size()
        if (remaining <= 0) {
            android.util.Log.d(
                TAG,
                "appendBleDebugPcm skip reason=max-bytes-reached total=${bleDebugWavBuffer.size()} limit=$BLE_DEBUG_MAX_BYTES"
            )
            return
        }
        val appendBytes = minOf(pcm.size, remaining)
        bleDebugWavBuffer.write(pcm, 0, appendBytes)
        bleWavDebugRecorder?.appendPcm(pcm.copyOf(appendBytes))
        android.util.Log.d(
            TAG,
            "appendBleDebugPcm appended=$appendBytes total=${bleDebugWavBuffer.size()} path=${bleDebugWavFile?.absolutePath}"
        )
        flushBleDebugWav()
    }

    /**
     * Overwrites the file (append=false) with a fresh header sized for the whole buffer, followed
     * by all buffered PCM, so the file is a complete WAV after every flush; I/O errors are logged,
     * not thrown.
     */
    private fun flushBleDebugWav() {
        val outputFile = bleDebugWavFile ?: return
        runCatching {
            FileOutputStream(outputFile, false).use { outputStream ->
                writeWavHeader(
                    output = outputStream,
                    pcmBytes = bleDebugWavBuffer.size(),
                    sampleRate = 16000,
                    channels = 1,
                    bitsPerSample = 16
                )
                bleDebugWavBuffer.writeTo(outputStream)
            }
        }.onSuccess {
            android.util.Log.d(
                TAG,
                "flushBleDebugWav success path=${outputFile.absolutePath} pcmBytes=${bleDebugWavBuffer.size()} fileBytes=${outputFile.length()}"
            )
        }.onFailure { error ->
            android.util.Log.w(
                TAG,
                "flushBleDebugWav failed path=${outputFile.absolutePath}",
                error
            )
        }
    }

    /**
     * Writes a 44-byte little-endian PCM WAV header. For 16000 Hz, mono, 16-bit: byteRate =
     * 16000*1*16/8 = 32000 and blockAlign = 2.
     */
    private fun writeWavHeader(
        output: FileOutputStream,
        pcmBytes: Int,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int
    ) {
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size 36 + pcmBytes counts everything after the first 8 header bytes; a full
        // 480000-byte buffer gives 480036 and a 480044-byte file. The fmt chunk size is 16, and
        // format code 1 marks uncompressed PCM.
        header.put("RIFF".toByteArray())
            .putInt(36 + pcmBytes)
            .put("WAVE".toByteArray())
            .put("fmt ".toByteArray())
            .putInt(16)
            .putShort(1.toShort())
            .putShort(channels.toShort())
            .putInt(sampleRate)
            .putInt(byteRate)
            .putShort(blockAlign.toShort())
            .putShort(bitsPerSample.toShort())
            .put("data".toByteArray())
            .putInt(pcmBytes)
        output.write(header.array())
    }
}
