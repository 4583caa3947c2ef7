/*
 * Runs a foreground voice conversation: connectWithLatestSession reads the stored session config,
 * resets the per-session diagnostics, builds or reuses the decoder, player and recorder, and
 * starts a fresh websocket dialog whose events arrive in dialogCallback. Network audio from the
 * dialog goes to the player and back to the dialog as reference data, and speech start and end
 * events toggle the response state and the Bluetooth output route. A disconnect or an unusable
 * config leads to cleanup and reconnectWithLatestSession, which posts a delayed reconnect on the
 * main handler with capped exponential backoff and jitter. The reconnecting flag and
 * reconnectAttempts are shared by these paths, and onDialogReady is the only place shown that
 * resets the attempt count.
 */
package com.garderex.qiqi_flutter.voice

import android.app.Service
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.record.TYAudioRecorder
import java.util.UUID
import kotlin.math.pow

// This file shows one part of the TongyiConversationService class. This part starts a voice
// session from the latest stored configuration and schedules reconnects when that fails, and
// it also tears down the recorder, dialog, player and debug recorders.
//
// Members used here but declared in other parts of the class:
// private fun scheduleHeartbeat()
// private fun hasRecordPermission(): Boolean
// private fun configureAudioRoute()
// private fun ensureRecorderProfile(profile: RecorderProfile, resume: Boolean)
// private fun resolveDialogMode(): Constant.DialogMode
// private fun disableBluetoothSco()
// private fun preferredCommunicationRecorderProfile(): RecorderProfile
// private fun shouldDelayRecorderBuildUntilRouteReady(): Boolean
// private fun buildRequestParams(): MultiModalRequestParam
// private fun updateNotification(content: String)
// private fun emitConversationStatus(status: String, message: String, detail: String? = null, extra: String? = null, extra2: String? = null)
class TongyiConversationService : Service() {
    companion object {
        private const val TAG = "TongyiConversationSvc"
        /**
         * Every scheduled retry counts toward this cap, including retries made while waiting for a
         * session config, so ten waits in a row with no config also end in the failed status.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 10
        private const val RECONNECT_BASE_MS = 2_000L
        private const val RECONNECT_MAX_MS = 30_000L
        private const val RECONNECT_JITTER = 0.25

        /**
         * Volatile so a read from any thread sees the latest assigned service.
         */
        @Volatile
        private var instance: TongyiConversationService? = null

        fun getInstance(): TongyiConversationService? = instance
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var dialog: MultiModalDialog? = null
    private var recorder: TYAudioRecorder? = null
    private var deviceOpusDecoder: NativeOpusDecoder? = null
    private var opusDebugRecorder: OpusBleDebugRecorder? = null
    private var bleWavDebugRecorder: BleWavDebugRecorder? = null
    private var player: SimplePcmPlayer? = null
    private var audioManager: AudioManager? = null

    private var microphoneForegroundTypeGranted = false

    private var running = false
    private var reconnecting = false
    private var reconnectAttempts = 0
    private var currentDeviceId: String? = null
    private var currentDeviceName: String? = null
    private var currentAudioRouteMode: String? = null
    private var currentDialogMode: Constant.DialogMode? = null
    private var deviceRecordingInputActive = false
    private var lastDeviceRecordingAtMs: Long = 0L
    private var pendingDeviceRecordingPcmBytes = 0
    private var pendingDeviceRecordingChunks = 0
    private var pendingDeviceSilentChunks = 0
    private var pendingLocalBargeInPcmBytes = 0
    private var pendingLocalBargeInChunks = 0
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private var pendingScoSilentRecovery: Runnable? = null
    private var huaweiScoInputExperimentIndex = 0
    private var huaweiConsecutiveSilentDiagnostics = 0
    private var huaweiAudioDataConfirmed = false
    private var scoConsecutiveSilentDiagnostics = 0
    private var scoSilentRecoveryAttempts = 0
    private var scoSilentRecoveryInProgress = false
    private var lastUserSpeechAtMs: Long = 0L
    private var lastBluetoothRouteReadyAtMs: Long = 0L
    private var scoDisconnectedSilentCount: Int = 0
    private var lastLocalBargeInSkipLogAtMs = 0L
    private var lastPlaybackStartedAtMs: Long = 0L
    private var bluetoothPlaybackBargeInUsedForCurrentResponse = false
    private var currentRecorderProfile: RecorderProfile? = null
    private var lastRecorderBuildAtMs: Long = 0L

    private var taskId: String? = null
    /**
     * Invoked by the dialog for lifecycle, audio and transcript events, and reads and writes the
     * same session fields as connectWithLatestSession and cleanup.
     */
    private val dialogCallback = object : IDialogCallback {
        override fun onDialogReady() {
            Log.d(TAG, "onDialogReady, dialog=$dialog running=$running")
            // A successful connection clears the backoff, so the next disconnect starts again from
            // the base delay.
            reconnectAttempts = 0
            updateNotification("语音对话进行中: $currentDeviceName")
            emitConversationStatus("ready", "语音对话就绪")
            startDeviceRecordingIfConnected()
        }

        override fun onFirstAudioStart() {
            Log.d(TAG, "onFirstAudioStart responseActive=${player?.isResponseActive()}")
            // Any assistant audio ends the device recording input phase and cancels the
            // speech-start watchdog, so it cannot fire during playback.
            deviceRecordingInputActive = false
            speechStartWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
            speechStartWatchdogRunnable = null
            if (isHuaweiMic3Profile()) {
                setHuaweiScoInputActive(tag = "bt_response_playback")
            } else {
                enableScoOutputForPlayback()
            }
            player?.startPlayer()
            val isBt = currentAudioRouteMode == "bluetooth_standby_mode" || currentAudioRouteMode == "bluetooth_perception_mode"
            // Each route value is read through runCatching, so a failing getPreferredDevice call
            // yields null instead of aborting the route-state emit.
            val currentActiveOutputID = bluetoothSco?.let { sco ->
                runCatching { sco.getPreferredDevice() }.getOrNull()
            }?.let { device ->
                AndroidAudioRouteFinder.scoOutputType(device)?.toString()
            }
            val currentActiveOutputName = bluetoothSco?.let { sco ->
                runCatching { sco.getPreferredDevice() }.getOrNull()
            }?.productName?.toString()
            val audioSnap = EnhancedAudioStrategy.snapshot(audioManager)
            QiqiBridgeManager.emitAudioRouteState(
                true,
                currentDeviceId,
                currentDeviceName,
                listOf("first_audio_start"),
                twsStatus = if (isBt) "working" else "idle",
                twsEnabled = isBt,
                activeOutputDeviceType = currentActiveOutputID,
                activeOutputDeviceName = currentActiveOutputName,
                audioSnapshot = audioSnap
            )
        }

        override fun onDataReceivedNetAudio(data: ByteArray?, isEnd: Boolean) {
            val payload = data ?: return
            // The end marker and empty buffers carry no samples, so nothing is queued or echoed
            // for them.
            if (isEnd || payload.isEmpty()) return
            // Playback and the reference-data send are wrapped separately, so a failure in the
            // player still lets the dialog receive the reference audio.
            runCatching {
                player?.enqueue(payload)
            }
            runCatching {
                dialog?.sendRefData(payload)
            }
        }

        override fun onChatContentStart(content: String, role: String) {
            Log.d(TAG, "onChatContentStart role=$role content=$content")
            if (role != "Assistant") return
        }

        override fun onChatContentNotFinished(content: String, role: String) {
            Log.d(TAG, "onChatContentNotFinished role=$role content=$content")
        }

        override fun onChatContentFinished(content: String, role: String) {
            Log.d(TAG, "onChatContentFinished role=$role content=$content")
            if (role != "Assistant") return
            // 推送完整累积文本
            val fullAnswer = lastBargeInCheckText?.ifBlank { content } ?: content
            // For example, a 450-character answer containing a blank line qualifies, the same 450
            // characters without one do not, and any answer of 700 characters qualifies.
            val needRichCard = fullAnswer.length >= 300
                    && (fullAnswer.length >= 600 || fullAnswer.contains("\n\n"))
            val followedByRichCard = needRichCard && currentDeviceId != null
            val policy = remoteSessionAnswerPolicy(followedByRichCard)
            QiqiBridgeManager.emitTongyiTextMessage(fullAnswer)
            // Cleared after each finished answer, so the next answer does not reuse this text.
            lastBargeInCheckText = null
            if (followedByRichCard) {
                val mathContent = detectAndroidMathContent(fullAnswer)
                QiqiBridgeManager.emitOpenrouterAssistantAnswer(fullAnswer, currentDeviceId, currentDeviceName, if (mathContent) "math" else null)
            }
            if (policy.closeSession) {
                closeConversationAfterTerminalAnswer(policy.releaseSco)
            }
        }

        override fun onDisconnected(code: Int) {
            Log.w(TAG, "onDisconnected code=$code running=$running")
            // When the service has stopped, a disconnect is expected and no reconnect is
            // scheduled.
            if (!running) return
            // Releases the recorder, dialog and player before retrying, so the next connect builds
            // new instances.
            cleanup()
            updateNotification("语音连接断开，重连中")
            emitConversationStatus("reconnecting", "语音连接断开，重连中")
            reconnectWithLatestSession("onDisconnected:$code")
        }

        override fun onReceiveContent(audio: ByteArray?, text: String?, isEnd: Boolean) {
        }

        override fun onUserSpeechStart() {
            Log.d(TAG, "onUserSpeechStart currentDeviceId=$currentDeviceId running=$running")
            lastUserSpeechAtMs = System.currentTimeMillis()
            // Tells the dialog the response has ended as soon as the user starts talking, then
            // moves the route back to capture.
            dialog?.sendResponseEnded()
            disableScoOutputForCapture(reason = "user_speech_start", resumeMediaPlayback = true)
        }

        override fun onUserSpeechEnd(content: String?) {
            Log.d(TAG, "onUserSpeechEnd content=$content currentDeviceId=$currentDeviceId")
            // The mirror of onUserSpeechStart: once the user stops, the dialog is told a response
            // has started.
            dialog?.sendResponseStarted()
            if (!content.isNullOrBlank()) {
                QiqiBridgeManager.emitTongyiUserMessage(content)
                QiqiBridgeManager.emitAndroidVoiceEvent(content, "tongyi", currentDeviceId, currentDeviceName)
            }
        }

        override fun onExtensionEvent(type: String?, data: String?) {
            Log.d(TAG, "onExtensionEvent type=$type data=${data?.take(200)}")
        }

        override fun onError(errorCode: String?, errorMessage: String?) {
            Log.e(TAG, "onError code=$errorCode message=$errorMessage")
            updateNotification("语音错误: ${errorMessage ?: errorCode ?: "unknown"}")
            emitConversationStatus("error", errorMessage ?: errorCode ?: "语音错误")
        }
    }

    /**
     * Each profile pairs a MediaRecorder audio source with whether the dialog's internal echo
     * cancellation is enabled. Only COMMUNICATION turns it on. MEDIA_FALLBACK and
     * HUAWEI_VOICE_RECOGNITION use the same source but remain distinct constants.
     */
    private enum class RecorderProfile(
        val audioSource: Int,
        val useInternalAec: Boolean,
    ) {
        COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, true),
        HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
        HUAWEI_MIC(MediaRecorder.AudioSource.MIC, false),
        HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, false),
        MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
    }

    /**
     * Checks run in order: a missing or unusable session config schedules a retry, while a missing
     * record permission stops without one. Session state is reset before the fields of the config
     * are validated.
     */
    private fun connectWithLatestSession(trigger: String) {
        Log.d(TAG, "connectWithLatestSession trigger=$trigger running=$running")
        val config = TongyiSessionStore.current()
        if (config == null || !TongyiSessionStore.hasUsableSession()) {
            Log.d(TAG, "connectWithLatestSession waiting for session config")
            updateNotification("等待会话配置下发")
            emitConversationStatus("waiting_session", "等待会话配置")
            reconnectWithLatestSession("await-session")
            return
        }

        if (!hasRecordPermission()) {
            Log.w(TAG, "connectWithLatestSession missing RECORD_AUDIO permission")
            updateNotification("缺少麦克风权限")
            emitConversationStatus("missing_permission", "缺少麦克风权限")
            return
        }

        // Cleared here because this call may also come from the await-session path, and a stale
        // true value would block every later reconnectWithLatestSession call.
        reconnecting = false
        // A fresh random id with its dashes removed, giving 32 hex characters, is used for every
        // dialog start.
        taskId = UUID.randomUUID().toString().replace("-", "")
        // The debug recorders are closed and reopened on every connect, so each attempt writes to
        // its own files for the current device.
        opusDebugRecorder?.close()
        opusDebugRecorder = OpusBleDebugRecorder(applicationContext).also {
            it.open(currentDeviceId, currentDeviceName)
        }
        bleWavDebugRecorder?.close()
        bleWavDebugRecorder = BleWavDebugRecorder(applicationContext).also {
            it.open(currentDeviceId, currentDeviceName)
        }
        // Silence-diagnostic counters and recovery state start from zero, so counts from an
        // earlier session cannot trigger recovery right away.
        huaweiScoInputExperimentIndex = 0
        huaweiAudioDataConfirmed = false
        huaweiConsecutiveSilentDiagnostics = 0
        scoConsecutiveSilentDiagnostics = 0
        scoSilentRecoveryAttempts = 0
        scoSilentRecoveryInProgress = false
        scoDisconnectedSilentCount = 0
        pendingScoSilentRecovery?.let { mainHandler.removeCallbacks(it) }
        pendingScoSilentRecovery = null
        lastUserSpeechAtMs = 0L
        lastBluetoothRouteReadyAtMs = 0L
        lastRecorderBuildAtMs = 0L

        if (config.endpoint.isBlank() || config.workspaceId.isNullOrBlank() || config.appId.isNullOrBlank()) {
            Log.w(
                TAG,
                "connectWithLatestSession invalid config endpoint=${config.endpoint} workspaceId=${config.workspaceId} appId=${config.appId} modelId=${config.modelId}",
            )
            updateNotification("会话配置不完整，等待重试")
            emitConversationStatus("invalid_session", "会话配置不完整")
            reconnectWithLatestSession("invalid-session")
            return
        }

        // cleanup sets audioManager to null, so it is fetched again after every disconnect.
        if (audioManager == null) {
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        }

        currentDialogMode = resolveDialogMode()

        if (deviceOpusDecoder == null) {
            deviceOpusDecoder = NativeOpusDecoder(16000, 1, 320)
        }

        // The player survives a connect only when cleanup has not run since the last one. Its
        // start and stop callbacks reset the barge-in counters and report response start and end
        // to whichever dialog is current at that moment.
        if (player == null) {
            player = SimplePcmPlayer(
                48000,
                onStarted = {
                    lastPlaybackStartedAtMs = System.currentTimeMillis()
                    bluetoothPlaybackBargeInUsedForCurrentResponse = false
                    pendingLocalBargeInPcmBytes = 0
                    pendingLocalBargeInChunks = 0
                    dialog?.sendResponseStarted()
                },
                onStopped = {
                    lastPlaybackStartedAtMs = 0L
                    bluetoothPlaybackBargeInUsedForCurrentResponse = false
                    pendingLocalBargeInPcmBytes = 0
                    pendingLocalBargeInChunks = 0
                    dialog?.sendResponseEnded()
                },
                onAudioChunk = { chunk, length ->
                    if (length > 0) {
                        runCatching { dialog?.sendRefData(chunk) }
                    }
                },
            )
        }

        // Phone mode always uses MEDIA_FALLBACK. Other route modes take the communication profile
        // that preferredCommunicationRecorderProfile picks.
        val profile = if (currentAudioRouteMode == "android_phone_mode") {
            RecorderProfile.MEDIA_FALLBACK
        } else {
            preferredCommunicationRecorderProfile()
        }
        // When the route is not ready yet, only the chosen profile and its AEC flag are recorded,
        // and building the recorder is left for later.
        if (shouldDelayRecorderBuildUntilRouteReady()) {
            currentRecorderProfile = profile
            MultiModalDialog.wsUseInternalAEC = profile.useInternalAec
            Log.i(
                TAG,
                "delayRecorderBuild profile=${profile.name} source=${profile.audioSource} " +
                    "audioRouteMode=$currentAudioRouteMode untilRouteReady=true",
            )
        } else {
            ensureRecorderProfile(profile, resume = false)
        }

        configureAudioRoute()

        // Any earlier dialog is stopped and destroyed, with each failure ignored, so only one
        // connection is ever held.
        runCatching { dialog?.stop() }
        runCatching { dialog?.destroy() }
        dialog = null

        // Use current profile's AEC value
        MultiModalDialog.wsUseInternalAEC = currentRecorderProfile!!.useInternalAec
        // config.workspaceId and config.appId were checked as non-blank above, so the empty-string
        // fallbacks are never used here.
        dialog = MultiModalDialog(
            this,
            config.endpoint,
            Constant.ChainMode.WEBSOCKET,
            config.workspaceId ?: "",
            config.appId ?: "",
            currentDialogMode,
        ).apply {
            config.modelId?.takeIf { it.isNotBlank() }?.let { setModel(it) }
            // The dialog is configured and its callback attached before start is called with the
            // token and this attempt's taskId.
            setDialogTimeout(30_000)
            createConversation(buildRequestParams(), dialogCallback)
            start(config.token, "", taskId)
        }

        Log.d(
            TAG,
            "dialog.start endpoint=${config.endpoint} workspaceId=${config.workspaceId} appId=${config.appId} modelId=${config.modelId} dialogMode=${currentDialogMode!!.name} taskId=$taskId",
        )

        // The heartbeat is scheduled only after a dialog has been started.
        scheduleHeartbeat()
        updateNotification("正在连接语音: $currentDeviceName ($trigger)")
        emitConversationStatus("connecting", "正在连接语音")
    }

    private fun reconnectWithLatestSession(reason: String, immediate: Boolean = false) {
        if (!running) return
        // Only one reconnect can be pending at a time; calls made while one is scheduled are
        // dropped.
        if (reconnecting) return
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.w(TAG, "reconnect exhausted after $reconnectAttempts attempts, reason=$reason")
            updateNotification("语音连接失败，请重试")
            emitConversationStatus("failed", "语音连接失败，已达最大重试次数")
            return
        }

        // Backoff grows from the attempt count before this retry
        val previousAttempts = reconnectAttempts
        reconnecting = true
        reconnectAttempts += 1
        // Worked example: with 0 previous attempts the base is 2000 ms, with 3 it is 16000 ms, and
        // with 4 the 32000 ms result is capped at 30000 ms. An immediate retry has a base of 0.
        val baseDelay = if (immediate) 0L else minOf(
            (RECONNECT_BASE_MS * 2.0.pow(previousAttempts.toDouble())).toLong(),
            RECONNECT_MAX_MS,
        )
        // Adds a random offset of up to ±25% of the base, so 2000 ms becomes 1500 to 2500 ms.
        // Because jitter is added after the cap, a capped delay can reach 37500 ms.
        val jitterMs = (baseDelay * RECONNECT_JITTER * (Math.random() * 2 - 1)).toLong()
        val delayMillis = baseDelay + jitterMs

        updateNotification("重连语音中(${reconnectAttempts}/$MAX_RECONNECT_ATTEMPTS)")
        emitConversationStatus("reconnecting", "重连语音中(${reconnectAttempts}/$MAX_RECONNECT_ATTEMPTS)")

        mainHandler.postDelayed({
            // Checks running again because the service may have stopped during the delay. The flag
            // is cleared before connecting, so a failed connect can schedule the next retry.
            if (!running) return@postDelayed
            reconnecting = false
            connectWithLatestSession(reason)
        }, delayMillis)
    }

    /**
     * Releases the session's resources but leaves reconnectAttempts, reconnecting and taskId
     * unchanged, so the backoff keeps growing across disconnects.
     */
    private fun cleanup() {
        // Pending main-handler retries are removed first, so they cannot run against the recorder
        // or dialog released below.
        pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiScoInputRetry = null
        pendingScoSilentRecovery?.let { mainHandler.removeCallbacks(it) }
        pendingScoSilentRecovery = null
        // The recorder is paused before it is released. Each call is wrapped, so an error from one
        // does not skip the rest of the teardown.
        runCatching { recorder?.pause() }
        runCatching { recorder?.release() }
        recorder = null
        // Reset to COMMUNICATION rather than null, so later code that reads this profile still
        // finds a value.
        currentRecorderProfile = RecorderProfile.COMMUNICATION
        huaweiScoInputExperimentIndex = 0
        huaweiConsecutiveSilentDiagnostics = 0
        huaweiAudioDataConfirmed = false
        scoConsecutiveSilentDiagnostics = 0
        scoSilentRecoveryAttempts = 0
        scoSilentRecoveryInProgress = false
        lastUserSpeechAtMs = 0L
        runCatching { dialog?.stop() }
        runCatching { dialog?.destroy() }
        dialog = null
        deviceOpusDecoder?.release()
        deviceOpusDecoder = null
        player?.release()
        player = null
        deviceRecordingInputActive = false
        lastDeviceRecordingAtMs = 0L
        pendingDeviceRecordingPcmBytes = 0
        pendingDeviceRecordingChunks = 0
        pendingDeviceSilentChunks = 0
        pendingLocalBargeInPcmBytes = 0
        pendingLocalBargeInChunks = 0
        lastLocalBargeInSkipLogAtMs = 0L
        lastPlaybackStartedAtMs = 0L
        bluetoothPlaybackBargeInUsedForCurrentResponse = false
        // Cleared along with the audio resources, so the microphone foreground type must be
        // granted again for the next session.
        microphoneForegroundTypeGranted = false

        // The SCO route is turned off before audioManager is set to null.
        disableBluetoothSco()

        audioManager = null

        opusDebugRecorder?.close()
        opusDebugRecorder = null
        bleWavDebugRecorder?.close()
        bleWavDebugRecorder = null
    }
}
