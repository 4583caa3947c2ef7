/*
 * Declares the state of an Android Service that runs a voice conversation over a MultiModalDialog,
 * with a TYAudioRecorder for input and a SimplePcmPlayer for playback, an Opus decoder for device
 * audio, and optional BLE debug capture. The companion holds the Intent action and extra keys that
 * start, stop or update a session. It also holds timing and size thresholds for barge-in,
 * Bluetooth route checks, SCO silence recovery and reconnects. Delayed steps are kept as Runnable
 * fields on a main-thread Handler. Many nullable and counter fields carry the session's state
 * between callbacks.
 */
package com.garderex.qiqi_flutter.voice

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.SurfaceView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.garderex.qiqi_flutter.R
import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.TYError
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import com.velriria.multimodal_dialog.record.IRecorderCallback
import com.velriria.multimodal_dialog.record.TYAudioRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import org.json.JSONObject

class TongyiConversationService : Service() {
    companion object {
        private const val TAG = "TongyiConversationSvc"
        const val ACTION_START = "com.garderex.qiqi_flutter.voice.START"
        const val ACTION_STOP = "com.garderex.qiqi_flutter.voice.STOP"
        const val ACTION_UPDATE_SESSION = "com.garderex.qiqi_flutter.voice.UPDATE_SESSION"
        const val EXTRA_DEVICE_ID = "extra_device_id"
        const val EXTRA_DEVICE_NAME = "extra_device_name"
        const val EXTRA_CHARACTER_ID = "extra_character_id"
        const val EXTRA_CHARACTER_NAME = "extra_character_name"
        const val EXTRA_CHARACTER_LANGUAGE = "extra_character_language"
        const val EXTRA_CHARACTER_VOICE = "extra_character_voice"
        const val EXTRA_CHARACTER_PROMPT = "extra_character_prompt"
        const val EXTRA_AUDIO_ROUTE_MODE = "extra_audio_route_mode"

        private const val CHANNEL_ID = "tongyi_conversation"
        /**
         * The same id is used by startForeground and notify, so later updates replace the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 22001
        private const val DEFAULT_CHARACTER_ID = "char_rec_default"
        /**
         * Integer math multiplies before dividing, so 16000 samples a second at 2 bytes a sample
         * over 240 ms gives exactly 7680 bytes.
         */
        private const val LOCAL_BARGE_IN_PCM_BYTES = 16000 * 2 * 240 / 1000
        private const val LOCAL_BARGE_IN_CHUNKS = 4
        /**
         * These Bluetooth thresholds are raw byte and chunk counts; no sample rate is written into
         * them.
         */
        private const val BLUETOOTH_PLAYBACK_BARGE_IN_PCM_BYTES = 9600
        private const val BLUETOOTH_PLAYBACK_BARGE_IN_CHUNKS = 5
        private const val BLUETOOTH_PLAYBACK_PROTECTION_MS = 500L
        private const val DEVICE_AUDIO_INTERRUPT_PCM_BYTES = 6400
        private const val DEVICE_AUDIO_INTERRUPT_CHUNKS = 2
        private const val LOCAL_BARGE_IN_SKIP_LOG_INTERVAL_MS = 3000L
        private const val MIC_DIAGNOSTIC_LOG_INTERVAL_MS = 1000L
        /**
         * Upper bound on the preroll deque: with 4, adding a fifth chunk evicts the oldest, so at
         * most four chunks are ever replayed.
         */
        private const val MIC_PREROLL_CHUNKS = 4
        private const val HUAWEI_DELAY_RECORDER_UNTIL_ROUTE_READY = true
        private const val RECORDER_DIAGNOSTIC_DELAY_MS = 300L
        private const val BLUETOOTH_ROUTE_CHECK_DELAY_MS = 1200L
        private const val HUAWEI_ROUTE_READY_RECORDER_STABILIZE_DELAY_MS = 500L
        private const val BLUETOOTH_ROUTE_CHECK_RETRY_MS = 250L
        /**
         * If each attempt waits the retry delay, 8 attempts 250 ms apart span about 2 seconds.
         */
        private const val BLUETOOTH_ROUTE_CHECK_MAX_ATTEMPTS = 8
        private const val BLUETOOTH_INPUT_READY_CHECK_RETRY_MS = 250L
        private const val BLUETOOTH_INPUT_READY_CHECK_MAX_ATTEMPTS = 8
        /**
         * These thresholds count consecutive silent diagnostics, and the attempt caps limit how
         * often recovery runs.
         */
        private const val SCO_SILENT_RECOVERY_THRESHOLD = 5
        private const val SCO_SILENT_RECOVERY_MAX_ATTEMPTS = 2
        private const val SCO_RECOVERY_RESTART_DELAY_MS = 1500L
        private const val SCO_RECOVERY_VERIFY_DELAY_MS = 2000L
        private const val HUAWEI_SCO_INPUT_RETRY_DELAY_MS = 2500L
        private const val HUAWEI_SILENT_FALLBACK_THRESHOLD = 3
        private const val SCO_DISCONNECTED_RECOVERY_THRESHOLD = 5
        /**
         * Playback PCM runs at 48000 Hz, not at the 16000 Hz used in the capture byte sizes above.
         */
        private const val DOWNSTREAM_PCM_SAMPLE_RATE = 48000
        private const val DEVICE_AUDIO_SILENT_END_CHUNKS = 15
        private const val DEVICE_AUDIO_TIMEOUT_MS = 2000L
        /**
         * Every scheduled retry counts toward this cap, including retries made while waiting for a
         * session config, so ten waits in a row with no config also end in the failed status.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 10
        /** Voice id prefixes that are passed through as downstream.voice. */
        private val REQUIRED_CONVERSATION_VOICE_PREFIXES = listOf(
            "cosyvoice-v3-flash-",
            "cosyvoice-v3.5-flash-",
        )
        /**
         * As const vals, these switches are fixed when the app is built and cannot change while it
         * runs.
         */
        private const val PHONE_MIC_MEDIA_EXPERIMENT_ENABLED = false
        private const val HUAWEI_BLE_OPUS_HFP_TAP_TEST_ENABLED = false

        /**
         * The list has four entries, so huaweiScoInputExperimentIndex is valid only from 0 to 3.
         */
        private val HUAWEI_SCO_INPUT_EXPERIMENTS = listOf(
            HuaweiScoInputExperiment.VOICE_COMMUNICATION,
            HuaweiScoInputExperiment.VOICE_RECOGNITION,
            HuaweiScoInputExperiment.MIC,
            HuaweiScoInputExperiment.DEFAULT,
        )
        /**
         * Input PCM is treated as 16-bit mono, so one millisecond is 32 bytes; a 640-byte frame is 20
         * ms.
         */
        private const val INPUT_SAMPLE_RATE = 16000
        private const val HEARTBEAT_INTERVAL_MS = 15000L
        /**
         * Mic frames are withheld while device recording input is younger than this; after it expires
         * the device-input state is cleared.
         */
        private const val DEVICE_RECORDING_GUARD_MS = 2000L
        /**
         * Accumulated local speech needed before playback is interrupted: 16000 bytes, since
         * 16000*1000/16000/2 = 500 ms.
         */
        private const val LOCAL_BARGE_IN_MIN_DURATION_MS = 500L
        /**
         * onSpeechTimeout only tries SCO silent recovery once at least this many consecutive silent
         * diagnostics have been counted.
         */
        private const val SCO_SILENT_DIAGNOSTIC_THRESHOLD = 2
        /**
         * The reconnect delay is meant to stay between the 2000 ms base and the 30000 ms cap, for
         * at most 10 attempts counted in reconnectAttempts.
         */
        private const val RECONNECT_BASE_MS = 2_000L
        private const val RECONNECT_MAX_MS = 30_000L
        private const val RECONNECT_JITTER = 0.25
        // 15 s of 16 kHz mono 16-bit PCM.
        private const val BLE_DEBUG_MAX_BYTES = 16000 * 2 * 15

        /**
         * The field is volatile, so writes from onCreate and onDestroy are visible to threads that
         * read instance.
         */
        @Volatile
        private var instance: TongyiConversationService? = null

        /**
         * Returns whatever instance currently holds, or null if nothing has been stored there.
         */
        fun getInstance(): TongyiConversationService? = instance

    }

    /**
     * While this is null, pushDeviceRecordingFrame rejects every frame before it looks at the
     * decoder.
     */
    private var dialog: MultiModalDialog? = null
    /**
     * Null until a profile is built. The route-ready wait is taken only while this is still null,
     * so later builds go straight to ensureRecorderProfile.
     */
    private var recorder: TYAudioRecorder? = null
    /**
     * When null, output-mode switches are skipped and route verification always fails.
     */
    private var player: SimplePcmPlayer? = null
    /**
     * Each of these engines stays null until it is built, so every use must handle null.
     */
    private var deviceOpusDecoder: NativeOpusDecoder? = null
    private var opusDebugRecorder: OpusBleDebugRecorder? = null
    private var bleWavDebugRecorder: BleWavDebugRecorder? = null
    private var bleDebugWavFile: File? = null
    /**
     * lazy delays building the repository until first access, when the Service's Context is
     * attached; Kotlin's default lazy is synchronized.
     */
    private val historyRepository: HistoryRepository by lazy { HistoryRepository(applicationContext) }
    /**
     * Posted tasks run on the main thread, so the fields they touch are read and written on one
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every delayed runnable and both recovery entry points check this first and back out when it
     * is false.
     */
    private var running = false
    /**
     * A null manager counts as no route: error emission is skipped, diagnostics print no-manager
     * and the Bluetooth mic is reported inactive.
     */
    private var audioManager: AudioManager? = null
    private var reconnectAttempts = 0
    private var reconnecting = false
    private var currentDeviceId: String = ""
    /**
     * Matched against input devices by name. When it normalizes to null,
     * isTargetBluetoothInputDeviceReady accepts any Bluetooth communication input.
     */
    private var currentDeviceName: String = "QIQI"
    /**
     * These defaults are used until other values are assigned; the id also feeds the hashed user
     * id.
     */
    private var currentCharacterId: String = DEFAULT_CHARACTER_ID
    private var currentCharacterName: String = "小强"
    private var currentCharacterLanguage: String = "中文"
    private var currentCharacterVoice: String = ""
    private var currentCharacterPrompt: String = "你是小强，一个友善、简洁的中文AI助手。用轻松自然的中文对话。"
    /**
     * Compared by exact string in configureAudioRoute; any value other than the four named modes
     * takes the final, generic Bluetooth communication branch.
     */
    private var currentAudioRouteMode: String = "phone_mic_only"
    /**
     * Random UUID with the dashes removed, giving a 32-character hex id.
     */
    private var taskId: String = UUID.randomUUID().toString().replace("-", "")
    /**
     * Its value is sent as upStream.mode.
     */
    private var currentDialogMode: Constant.DialogMode = Constant.DialogMode.MULTI_MODAL
    /**
     * Set directly in the delayed-build branches, so it can name a profile whose recorder has not
     * been built yet.
     */
    private var currentRecorderProfile: RecorderProfile? = null
    /**
     * Timestamps are in milliseconds, and 0 means no event recorded yet.
     */
    private var lastPlaybackStartedAtMs = 0L
    private var pendingLocalBargeInChunks = 0
    private var pendingLocalBargeInPcmBytes = 0
    private var lastLocalBargeInSkipLogAtMs = 0L
    private var lastMicDiagnosticLogAtMs = 0L
    /**
     * Keeping the posted Runnable is what lets Handler.removeCallbacks cancel that exact task,
     * since removal matches by reference.
     */
    private var pendingRecorderDiagnostic: Runnable? = null
    private var pendingBluetoothMediaRouteCheck: Runnable? = null
    private var pendingBluetoothRouteCheck: Runnable? = null
    private var pendingScoSilentRecovery: Runnable? = null
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private var pendingHuaweiRouteReadyRecorderBuild: Runnable? = null
    /**
     * Between activation and the local end point this stays true, and near-silent chunks are still
     * forwarded; while it is false, near-silent chunks are dropped.
     */
    private var deviceRecordingInputActive = false
    /**
     * Set once the first startForeground succeeds; later calls only refresh the notification text.
     */
    private var foregroundStarted = false
    /**
     * Stays false when the microphone type was refused and the service runs as mediaPlayback only;
     * ensureMicrophoneForegroundType retries while it is false.
     */
    private var microphoneForegroundTypeGranted = false
    private var bluetoothPlaybackBargeInUsedForCurrentResponse = false
    /**
     * Zero means never set; the routing snapshot then reports -1 instead of an elapsed time.
     */
    private var lastBluetoothRouteReadyAtMs: Long = 0L
    private var lastRecorderBuildAtMs: Long = 0L
    /**
     * Wall-clock milliseconds of the latest accepted push, stamped before decoding, so it also
     * moves when a frame yields no PCM.
     */
    private var lastDeviceRecordingAtMs = 0L
    /**
     * A retry scheduled at time T is dropped if this is at or after T, so speech heard during the
     * wait keeps the current source.
     */
    private var lastUserSpeechAtMs: Long = 0L
    /**
     * These counters are compared against the silent-diagnostic thresholds in the companion.
     */
    private var huaweiConsecutiveSilentDiagnostics = 0
    /**
     * Zero means recent diagnostics saw audio; the recovery check treats any non-zero value as
     * still silent.
     */
    private var scoConsecutiveSilentDiagnostics: Int = 0
    /**
     * Counts SCO restarts in the current recovery run, capped at two, and reset to zero on success
     * or final failure.
     */
    private var scoSilentRecoveryAttempts: Int = 0
    /**
     * Guards against overlapping recovery runs while a restart or its check is still queued.
     */
    private var scoSilentRecoveryInProgress: Boolean = false
    /**
     * Once a non-silent diagnostic is seen on the device-specific path, this stays true and the
     * phone-mic fallback check is skipped.
     */
    private var huaweiAudioDataConfirmed = false
    /**
     * Index into HUAWEI_SCO_INPUT_EXPERIMENTS. Only the retry runnable advances it, and only while
     * the next index is inside the list, so the lookup in preferredCommunicationRecorderProfile
     * stays in bounds.
     */
    private var huaweiScoInputExperimentIndex = 0
    /**
     * Together with lastCapturedText, this holds the last accepted role and text pair. An exact
     * repeat is dropped, but a role change lets the same text through, so user "hi" followed by
     * assistant "hi" are both kept.
     */
    private var lastCapturedRole: String? = null
    private var lastCapturedText: String? = null
    /**
     * These counters are raised for every decoded chunk, silent ones included, and are cleared
     * together only when the local end point is reached.
     */
    private var pendingDeviceRecordingChunks = 0
    private var pendingDeviceRecordingPcmBytes = 0
    private var pendingDeviceSilentChunks = 0
    /**
     * A Long keeps the byte total from overflowing, which an Int would do past about 2.1 GB.
     */
    private var synthesizedAudioBytes: Long = 0L
    private var scoDisconnectedSilentCount: Int = 0

    /**
     * The order of experiments to try comes from the HUAWEI_SCO_INPUT_EXPERIMENTS list, not from
     * the order of these constants.
     */
    private enum class HuaweiScoInputExperiment {
        VOICE_COMMUNICATION,
        VOICE_RECOGNITION,
        MIC,
        DEFAULT,
    }

    /**
     * Pairs a recorder audio source with the value copied into MultiModalDialog.wsUseInternalAEC.
     * Only COMMUNICATION turns internal AEC on. MEDIA_FALLBACK has the same source and AEC flag as
     * HUAWEI_VOICE_RECOGNITION and differs only by name.
     */
    private enum class RecorderProfile(
        val audioSource: Int,
        val useInternalAec: Boolean
    ) {
        /** 通话录音源，启用内部 AEC。 */
        COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, true),
        /** 语音识别录音源。 */
        HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
        /** 原始 MIC 录音源。 */
        HUAWEI_MIC(MediaRecorder.AudioSource.MIC, false),
        /** 华为默认：不指定输入源，使用 DEFAULT。 */
        HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, false),
        MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, false)
    }

    /**
     * Recent mic frames kept so they can be sent to the dialog, in order, after a barge-in
     * interrupts playback.
     */
    private val micPrerollQueue = ArrayDeque<ByteArray>()

    /**
     * Holds every PCM byte written to the current debug WAV, capped at BLE_DEBUG_MAX_BYTES (480000
     * bytes); each flush rewrites the file from this buffer.
     */
    private var bleDebugWavBuffer = ByteArrayOutputStream()

    // BLE 音频调试 WAV 输出目录与缓冲
    val bleDebugWavDir: File by lazy { File(filesDir, "ble-audio-debug").also { it.mkdirs() } }

    /*
     * Runs a voice conversation as an Android service around a MultiModalDialog session. Microphone
     * frames arrive in recorderCallback.onRecorderData, are held back while device recording input is
     * fresh, gated against current playback for barge-in, and then sent to the dialog. Dialog results
     * come back through dialogCallback, which queues synthesized speech on the player, reports status,
     * captures transcript messages and decides when to reconnect. Both callbacks, the audio-focus
     * listener and the heartbeat share the mutable fields above, so each flag or counter may be
     * changed from more than one path.
     */

    /**
     * Permanent and transient focus loss both end the session and stop the service; regaining focus
     * only logs, and any other focus change is ignored.
     */
    private val focusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
          when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
              logZhBluetoothRoute("AudioFocus 永久失去，停止语音会话")
              emitConversationStatus("stopped", "语音会话已停止")
              updateNotification("语音会话已停止")
              stopSelf()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
              logZhBluetoothRoute("AudioFocus 暂时失去，停止语音会话")
              emitConversationStatus("stopped", "语音会话已停止")
              updateNotification("语音会话已停止")
              stopSelf()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
              logZhBluetoothRoute("AudioFocus 恢复（需用户手动重新开始对话）")
            }
          }
        }

    /**
     * Reposts itself every 15 s while running is true; once running is false the chain ends and it
     * has to be posted again to resume. runCatching keeps a throwing heartbeat from stopping the
     * repost.
     */
    private val heartbeatTask =
        object : Runnable {
          override fun run() {
            if (!running) return
            runCatching { dialog?.sendHearBeat() }
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
          }
        }

    private val dialogCallback = object : IDialogCallback {
      // Success clears the reconnect counters; failure is classified, shown and reported, and a
      // reconnect is started only when the classification asks for it.
      override fun onStartResult(isSuccess: Boolean, errorInfo: TYError?) {
        if (isSuccess) {
          reconnectAttempts = 0
          reconnecting = false
          updateNotification("语音已连接: $currentDeviceName")
          emitConversationStatus("connected", "语音已连接")
        } else {
          val classification = classifyConversationError(errorInfo)
          updateNotification(classification.label)
          emitConversationStatus(classification.code, classification.label)
          if (classification.shouldReconnect) {
            reconnectWithLatestSession("start-failed")
          }
        }
      }

      override fun onInterruptResult(isSuccess: Boolean, errorInfo: TYError?) {
        Log.d(TAG, "onInterruptResult success=$isSuccess error=${errorInfo?.message}")
        // Playback is cut locally only when the dialog confirms the interrupt.
        if (isSuccess) {
          player?.interruptPlayback()
        }
      }

      override fun onReadyToSpeech() {
        emitConversationStatus("ready", "等待说话")
      }

      override fun onConvStateChangedCallback(state: ConvConstants.DialogState?) {
        if (state == null) return
        // The code is the state name lowercased with Locale.ROOT, so it stays the same on every
        // device locale.
        emitConversationStatus(
          "dialog_state_${state.name.lowercase(Locale.ROOT)}",
          mapDialogStateToLabel(state),
          state.name,
        )
      }

      override fun onSpeechTimeout(timeout: Long) {
        // -1 means no user speech has been timed yet.
        val sinceLastSpeechMs = if (lastUserSpeechAtMs > 0L) {
          System.currentTimeMillis() - lastUserSpeechAtMs
        } else {
          -1L
        }
        val scoActive = isBluetoothCommunicationRouteActive()
        val scoRecovering = scoSilentRecoveryInProgress
        Log.w(
          TAG,
          "onSpeechTimeout timeoutMs=${timeout}ms sinceLastSpeechMs=$sinceLastSpeechMs " +
            "scoActive=$scoActive scoRecovering=$scoRecovering " +
            "scoSilentDiagnostics=$scoConsecutiveSilentDiagnostics routeMode=$currentAudioRouteMode",
        )
        updateNotification("语音超时，尝试恢复")
        emitConversationStatus("speech_timeout", "正在听你说")

        // SCO 模式下，如果已有连续静默诊断帧，优先尝试 SCO 静默恢复
        if (scoActive && !scoRecovering && scoConsecutiveSilentDiagnostics >= SCO_SILENT_DIAGNOSTIC_THRESHOLD) {
          Log.w(TAG, "onSpeechTimeout attempting SCO silent recovery")
          mainHandler.post { attemptScoSilentRecovery() }
          return
        }

        // SCO 路由下静默恢复尝试未达上限时，不走外层重连
        if (scoActive && scoSilentRecoveryAttempts < SCO_SILENT_RECOVERY_MAX_ATTEMPTS) {
          return
        }

        Log.w(TAG, "onSpeechTimeout restarting conversation after timeout")
        reconnectWithLatestSession("speech-timeout")
      }

      // Only logged; the audio actually played comes from onSynthesizedSpeech.
      override fun onPlaybackAudioData(bytes: ByteArray?) {
        if (bytes == null || bytes.isEmpty()) {
          return
        }
        Log.d(TAG, "onPlaybackAudioData size=${bytes.size}")
      }

      override fun onErrorReceived(errorInfo: TYError?) {
        val classification = classifyConversationError(errorInfo)
        Log.w(TAG, "onErrorReceived key=${errorInfo?.key} message=${errorInfo?.message.orEmpty().ifBlank { "-" }} -> ${classification.code}")
        updateNotification(classification.label)
        emitConversationStatus(classification.code, classification.label)
        if (classification.shouldReconnect) {
          reconnectWithLatestSession("network-error")
        }
      }

      override fun onSynthesizedSpeech(bytes: ByteArray?) {
        if (bytes == null) return
        // Running total over the service's life. Example: 96000 bytes is 48000 16-bit samples, so
        // 3000 ms at 16 kHz or 1000 ms at 48 kHz.
        synthesizedAudioBytes += bytes.size
        // 采样率不确定，按 16k 与 48k 各估算一份时长
        val durMs16k = (synthesizedAudioBytes / 2) * 1000 / 16000
        val durMs48k = (synthesizedAudioBytes / 2) * 1000 / 48000
        Log.d(TAG, "onSynthesizedSpeech size=${bytes.size} totalBytes=$synthesizedAudioBytes duration16kMs=$durMs16k duration48kMs=$durMs48k")
        player?.enqueue(bytes)
      }

      // Only two event types are kept: human-speaking details as user messages and responding
      // details as assistant messages.
      override fun onConvEventCallback(event: ConvEvent?) {
        if (event == null) return
        when (event.eventType) {
          ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL -> captureConversationMessage(event, isUser = true)
          ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL -> captureConversationMessage(event, isUser = false)
          else -> Unit
        }
      }

      override fun onConvSoundLevelCallback(audioLevel: Float, audioType: Constant.TYVolumeSourceType?) = Unit

      override fun onGotRenderView(renderView: SurfaceView?) = Unit

      override fun onDebugInfoTrack(
          level: Int,
          debugInfoType: Constant.TYDebugInfoType?,
          debugInfo: String?
      ) {
        if (debugInfo.isNullOrBlank()) {
          return
        }
        Log.d(
            TAG,
            "onDebugInfoTrack level=$level type=${debugInfoType?.name} info=$debugInfo"
        )
      }

      override fun onKeyWordSpotted(word: String?, type: Constant.KeyWordsType?) = Unit
    }

    /**
     * Only onRecorderData does work, and it returns 0 on every path.
     */
    private val recorderCallback = object : IRecorderCallback {
      override fun onRecordStateChanged(state: TYAudioRecorder.RecordState) = Unit

      override fun onRecorderStart() = Unit

      override fun onRecorderStop() = Unit

      override fun onRecorderData(data: ByteArray, len: Int, firstPack: Boolean): Int {
        // Copies exactly len bytes, so the frame that is sent and the one kept as preroll do not
        // share the array passed in.
        val pcm = if (len == data.size) data.copyOf() else data.copyOf(len)
        if (deviceRecordingInputActive) {
          val deviceInputAgeMs = System.currentTimeMillis() - lastDeviceRecordingAtMs
          // Example: 1500 ms since the last device recording, so the frame is only stored as
          // preroll; at 2100 ms the device-input flag and every pending counter are reset and the
          // frame goes on.
          if (deviceInputAgeMs < DEVICE_RECORDING_GUARD_MS) {
            Log.d(
              TAG,
              "onRecorderData skipped deviceInputActive delta=$deviceInputAgeMs len=$len firstPack=$firstPack",
            )
            rememberMicPreroll(pcm)
            return 0
          }
          deviceRecordingInputActive = false
          pendingDeviceRecordingPcmBytes = 0
          pendingDeviceRecordingChunks = 0
          pendingLocalBargeInPcmBytes = 0
          pendingLocalBargeInChunks = 0
          Log.d(TAG, "onRecorderData deviceInputExpired len=$len firstPack=$firstPack")
        }

        // A first packet restarts the barge-in count at this frame's length; later frames add to the
        // running total.
        val localBargeInPcmBytes = if (firstPack) {
          pendingLocalBargeInPcmBytes = 0
          pendingLocalBargeInChunks = 0
          len
        } else {
          pendingLocalBargeInPcmBytes + len
        }
        pendingLocalBargeInPcmBytes = localBargeInPcmBytes
        pendingLocalBargeInChunks += 1
        val localBargeInDurationMs = localBargeInPcmBytes.toLong() * 1000L / INPUT_SAMPLE_RATE / 2
        // Needs both active playback and a Bluetooth output route; during it frames still reach the
        // dialog but never interrupt.
        val bluetoothOutputActive = player?.isPlaybackActive() == true && player?.isBluetoothOutputRouteActive() == true
        if (bluetoothOutputActive) {
          maybeLogLocalBargeInSkipped(
            len = len,
            reason = "bluetooth-playback-active durationMs=$localBargeInDurationMs",
          )
          // 蓝牙播放期间继续发送麦克数据，但不触发打断
          val bluetoothDuringLocalBargeInStats = maybeLogMicDiagnostic(pcm, len, firstPack)
          if (!shouldDropSilentLocalMicFrame(bluetoothDuringLocalBargeInStats)) {
            sendDialogAudioData(pcm, "onRecorderData")
          }
          rememberMicPreroll(pcm)
          return 0
        }
        // 手机播放模式（phone_mic_only / android_phone_mode）播放期间不打断播放，
        // 继续把麦克数据送给 dialog 引擎并保留预录。
        if (player?.isPlaybackActive() == true &&
          (currentAudioRouteMode == "phone_mic_only" || currentAudioRouteMode == "android_phone_mode")) {
          maybeLogLocalBargeInSkipped(
            len = len,
            reason = "phone-mode-playback-active durationMs=$localBargeInDurationMs",
          )
          // 不做打断，但仍把这一帧送进引擎
          val phoneDuringLocalBargeInStats = maybeLogMicDiagnostic(pcm, len, firstPack)
          if (!shouldDropSilentLocalMicFrame(phoneDuringLocalBargeInStats)) {
            sendDialogAudioData(pcm, "onRecorderData")
          }
          rememberMicPreroll(pcm)
          return 0
        }
        // On a first packet the interrupt depends only on that one frame's length, not on playback
        // state; a 640-byte first frame is 20 ms and skips.
        if (firstPack) {
          // 本地语音累计达到阈值才打断播放
          val shouldInterrupt = localBargeInDurationMs >= LOCAL_BARGE_IN_MIN_DURATION_MS
          if (shouldInterrupt) {
            Log.d(TAG, "onRecorderData firstPack len=$len interruptPlayback durationMs=$localBargeInDurationMs")
            player?.interruptPlayback()
            // Preroll goes out before the current frame, which is then added to the preroll store
            // again.
            val prerollChunks = consumeMicPreroll()
            if (prerollChunks.isNotEmpty()) {
              var totalBytes = 0
              prerollChunks.forEach { chunk ->
                totalBytes += chunk.size
                sendDialogAudioData(chunk, "onRecorderData.preroll")
              }
              Log.d(TAG, "onRecorderData sendAudioData.preroll chunks=${prerollChunks.size} bytes=$totalBytes firstPack=$firstPack")
            }
          } else {
            Log.d(TAG, "onRecorderData firstPack skipInterrupt len=$len durationMs=$localBargeInDurationMs minDurationMs=$LOCAL_BARGE_IN_MIN_DURATION_MS")
          }
        } else if (player?.isPlaybackActive() == true) {
          // 播放期间本地语音达到阈值后再打断，并把累计 preroll 补发。
          if (localBargeInDurationMs >= LOCAL_BARGE_IN_MIN_DURATION_MS) {
            Log.d(TAG, "onRecorderData delayedInterrupt len=$len durationMs=$localBargeInDurationMs")
            player?.interruptPlayback()
            val prerollChunks = consumeMicPreroll()
            if (prerollChunks.isNotEmpty()) {
              var totalBytes = 0
              prerollChunks.forEach { chunk ->
                totalBytes += chunk.size
                sendDialogAudioData(chunk, "onRecorderData.preroll")
              }
              Log.d(TAG, "onRecorderData sendAudioData.preroll chunks=${prerollChunks.size} bytes=$totalBytes firstPack=$firstPack")
            }
          } else {
            maybeLogLocalBargeInSkipped(
              len = len,
              reason = "short-local-barge-in durationMs=$localBargeInDurationMs",
            )
          }
        }

        // Every path that reaches here, interrupted or not, sends the frame unless it is judged
        // silent, then keeps it as preroll.
        val micDiagnostic = maybeLogMicDiagnostic(pcm, len, firstPack)
        if (!shouldDropSilentLocalMicFrame(micDiagnostic)) {
          sendDialogAudioData(pcm, "onRecorderData")
        }
        rememberMicPreroll(pcm)
        return 0
      }
    }

    /*
     * Runs a foreground Android service that keeps one voice conversation session alive for a chosen
     * device and character. Requests arrive as intents in onStartCommand, or as direct calls to
     * resumeConversation and enterStandby. Each request stores the device and character settings in
     * the current* fields and checks the Bluetooth permission unless phone mode applies. It then opens
     * a session, reconnects it, or only refreshes the notification. The running, reconnecting and
     * reconnectAttempts flags are shared by these entry points and by a main-thread heartbeat, which
     * stops once running is false; onDestroy clears the flags, pending callbacks and
     * the static instance.
     */

    override fun onCreate() {
        super.onCreate()
        // Set here and cleared in onDestroy, so the companion reference exists only while the
        // service is alive.
        instance = this
        createNotificationChannel()
    }

    /**
     * This is the direct-call counterpart of ACTION_START. A true result means a connect or a
     * refresh was issued, not that the session is connected yet.
     */
    fun resumeConversation(
        deviceId: String,
        deviceName: String,
        characterId: String? = null,
        characterName: String? = null,
        characterLanguage: String? = null,
        characterVoice: String? = null,
        characterPrompt: String? = null,
        audioRouteMode: String? = null
    ): ConversationStartResult {
        currentDeviceId = deviceId.takeIf { it.isNotBlank() } ?: getStableDeviceId()
        currentDeviceName = deviceName.takeIf { it.isNotBlank() } ?: "QIQI"
        // A null or blank character value keeps the previous one, so a resume without character
        // data continues with the last character.
        characterId?.takeIf { it.isNotBlank() }?.let { currentCharacterId = it }
        characterName?.takeIf { it.isNotBlank() }?.let { currentCharacterName = it }
        characterLanguage?.takeIf { it.isNotBlank() }?.let { currentCharacterLanguage = it }
        characterVoice?.takeIf { it.isNotBlank() }?.let { currentCharacterVoice = it }
        characterPrompt?.takeIf { it.isNotBlank() }?.let { currentCharacterPrompt = it }
        // The route mode is always replaced, so a null argument clears it to an empty string.
        val resolvedAudioRouteMode = audioRouteMode ?: ""
        currentAudioRouteMode = resolvedAudioRouteMode
        // Both route checks compare the same value, because currentAudioRouteMode was just set
        // from resolvedAudioRouteMode.
        val usePhoneMode =
            resolvedAudioRouteMode == "phone_mic_only" ||
            currentAudioRouteMode == "android_phone_mode" ||
            currentDeviceId == "phone-mode"
        // BLUETOOTH_CONNECT is a runtime permission only from Android 13 (API 33). Unlike
        // onStartCommand, this path reports the failure to the caller and does not stop the
        // service.
        if (!usePhoneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val failureText = "缺少蓝牙连接权限"
            updateNotification(failureText)
            emitConversationStatus("missing_permission", failureText)
            return ConversationStartResult(false, "缺少蓝牙连接权限，无法启动语音服务")
        }
        ensureForegroundStarted("正在恢复语音服务")
        emitConversationStatus("starting", "正在恢复语音")
        // When the service is not running, the counters are reset and a fresh connection is
        // opened. When it is already running, it reconnects at once with the stored settings and
        // keeps the current taskId.
        if (!running) {
            Log.d(TAG, "resumeConversation reconnectWithLatestSession(trigger=resume)")
            running = true
            reconnecting = false
            reconnectAttempts = 0
            connectWithLatestSession("resume")
        } else {
            Log.d(TAG, "resumeConversation service already running, refreshing session")
            reconnectWithLatestSession("resume-update", immediate = true)
        }
        return ConversationStartResult(true)
    }

    fun enterStandby(reason: String = "manual") {
        Log.d(TAG, "enterStandby reason=$reason running=$running")
        running = false
        reconnecting = false
        reconnectAttempts = 0
        // The heartbeat is removed and running is false, so no tick fires during or after cleanup.
        // The service stays in the foreground with a standby notification instead of stopping.
        mainHandler.removeCallbacks(heartbeatTask)
        cleanup()
        ensureForegroundStarted("后台待机中")
        updateNotification("后台待机中: $currentDeviceName")
        emitConversationStatus("standby", "后台待机中")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // In this first pass, ACTION_STOP and unknown actions are not promoted to the foreground.
        when (intent?.action) {
            ACTION_START, ACTION_UPDATE_SESSION, null -> ensureForegroundStarted(
                if (intent?.action == ACTION_UPDATE_SESSION) "正在刷新语音配置" else "正在启动语音服务"
            )
        }
        when (intent?.action) {
            ACTION_UPDATE_SESSION -> {
                // Phone mode is judged here from the stored settings, because this action reads
                // none of the extras.
                val usePhoneMode =
                    currentAudioRouteMode == "phone_mic_only" ||
                    currentAudioRouteMode == "android_phone_mode" ||
                    currentDeviceId == "phone-mode"
                if (!usePhoneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val failureText = "缺少蓝牙连接权限"
                    updateNotification(failureText)
                    emitConversationStatus("missing_permission", failureText)
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // A null intent is treated as START; Android restarts a START_STICKY service with a
            // null intent, so the device id then falls back to getStableDeviceId().
            ACTION_START, null -> {
                val deviceId = intent?.getStringExtra(EXTRA_DEVICE_ID)?.takeIf { it.isNotBlank() } ?: getStableDeviceId()
                val audioRouteMode =
                    intent?.getStringExtra(EXTRA_AUDIO_ROUTE_MODE) ?: ""
                val usePhoneMode =
                    audioRouteMode == "phone_mic_only" ||
                    audioRouteMode == "android_phone_mode" ||
                    deviceId == "phone-mode"
                if (!usePhoneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val failureText = "缺少蓝牙连接权限"
                    updateNotification(failureText)
                    emitConversationStatus("missing_permission", failureText)
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
        }
        when (intent?.action) {
            ACTION_START, null -> {
                val deviceId = intent?.getStringExtra(EXTRA_DEVICE_ID)?.takeIf { it.isNotBlank() } ?: getStableDeviceId()
                val deviceName = intent?.getStringExtra(EXTRA_DEVICE_NAME)?.takeIf { it.isNotBlank() } ?: "QIQI"
                val characterId = intent?.getStringExtra(EXTRA_CHARACTER_ID).orEmpty()
                val characterName = intent?.getStringExtra(EXTRA_CHARACTER_NAME).orEmpty()
                val characterLanguage = intent?.getStringExtra(EXTRA_CHARACTER_LANGUAGE).orEmpty()
                val characterVoice = intent?.getStringExtra(EXTRA_CHARACTER_VOICE).orEmpty()
                val characterPrompt = intent?.getStringExtra(EXTRA_CHARACTER_PROMPT).orEmpty()
                val audioRouteMode = intent?.getStringExtra(EXTRA_AUDIO_ROUTE_MODE).orEmpty()
                Log.d(
                    TAG,
                    "onStartCommand action=START deviceId=$deviceId deviceName=$deviceName " +
                        "characterId=$characterId characterName=$characterName language=$characterLanguage voice=$characterVoice audioRouteMode=$audioRouteMode promptLen=${characterPrompt.length} running=$running"
                )

                // The change flags are computed before the current fields are overwritten, and all
                // of them are false when the service is not running. Example: while running with
                // character "a", an intent carrying "b" sets characterChanged; an intent carrying
                // "" leaves it false and keeps "a". A change of device name alone never triggers a
                // reconnect.
                val sessionChanged = running && deviceId != currentDeviceId
                val characterChanged = running && characterId.isNotBlank() && characterId != currentCharacterId
                val nameChanged = running && characterName.isNotBlank() && characterName != currentCharacterName
                val languageChanged = running && characterLanguage.isNotBlank() &&
                    characterLanguage != currentCharacterLanguage
                val voiceChanged = running && characterVoice.isNotBlank() &&
                    characterVoice != currentCharacterVoice
                val promptChanged = running && characterPrompt.isNotBlank() &&
                    characterPrompt != currentCharacterPrompt
                currentDeviceId = deviceId
                currentDeviceName = deviceName
                if (characterId.isNotBlank()) {
                    currentCharacterId = characterId
                }
                if (characterName.isNotBlank()) {
                    currentCharacterName = characterName
                }
                if (characterLanguage.isNotBlank()) {
                    currentCharacterLanguage = characterLanguage
                }
                if (characterVoice.isNotBlank()) {
                    currentCharacterVoice = characterVoice
                }
                if (characterPrompt.isNotBlank()) {
                    currentCharacterPrompt = characterPrompt
                }
                // As in resumeConversation, the route mode is always replaced, even by an empty
                // string.
                currentAudioRouteMode = audioRouteMode

                // 华为设备兼容性处理
                if (HuaweiCompatibilityHelper.isHuaweiDevice() &&
                    !HuaweiCompatibilityHelper.isIgnoringBatteryOptimizations(this)
                ) {
                    HuaweiCompatibilityHelper.guideUserToBackgroundSettings(this)
                }

                ensureForegroundStarted("正在启动语音服务")
                emitConversationStatus("starting", "正在启动语音")

                // There are three outcomes: a first start connects, changed settings force a
                // reconnect with a new taskId, and anything else only refreshes the notification
                // and status.
                if (!running) {
                    Log.d(TAG, "service entering connectWithLatestSession(trigger=start)")
                    running = true
                    reconnecting = false
                    reconnectAttempts = 0
                    connectWithLatestSession("start")
                } else if (
                    sessionChanged ||
                    characterChanged ||
                    nameChanged ||
                    languageChanged ||
                    voiceChanged ||
                    promptChanged
                ) {
                    Log.d(
                        TAG,
                        "service restart needed deviceChanged=$sessionChanged characterChanged=$characterChanged " +
                            "nameChanged=$nameChanged voiceChanged=$voiceChanged promptChanged=$promptChanged"
                    )
                    // The taskId is regenerated before reconnecting, so later heartbeats carry the
                    // new task id.
                    taskId = UUID.randomUUID().toString().replace("-", "")
                    reconnectWithLatestSession("start-update", immediate = true)
                    updateNotification("角色已切换，重连语音中")
                    emitConversationStatus("reconnecting", "角色已切换，重连语音中")
                } else {
                    updateNotification("语音已连接: ${currentDeviceName ?: "QIQI"}")
                    emitConversationStatus("connected", "语音已连接")
                }
            }
            ACTION_UPDATE_SESSION -> {
                Log.d(TAG, "onStartCommand action=UPDATE_SESSION running=$running")
                // When the service is not running, the action only promotes it to the foreground
                // in the first pass and does not connect.
                if (running) {
                    updateNotification("会话配置已刷新")
                    emitConversationStatus("session_refreshed", "会话配置已刷新")
                    reconnectWithLatestSession("session-update", immediate = true)
                }
            }

            ACTION_STOP -> {
                // Returning START_NOT_STICKY keeps the system from recreating the service after
                // this explicit stop.
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // All other paths, including unknown actions, return START_STICKY. A killed service then
        // comes back with a null intent, which the START branch handles.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        foregroundStarted = false
        mainHandler.removeCallbacks(heartbeatTask)
        // This drops every pending runnable on the handler, which also covers the heartbeat
        // removed on the line above.
        mainHandler.removeCallbacksAndMessages(null)
        cleanup()
        instance = null
        super.onDestroy()
    }

    /*
     * Runs a foreground voice conversation: connectWithLatestSession reads the stored session config,
     * resets the per-session diagnostics, builds or reuses the decoder, player and recorder, and
     * starts a fresh websocket dialog whose events arrive in dialogCallback. Network audio from the
     * dialog goes to the player and back to the dialog as reference data, and playback start and end
     * toggle the response state. A classified network error or an unusable
     * config leads to reconnectWithLatestSession, which posts a delayed reconnect on the
     * main handler with capped exponential backoff and jitter. The reconnecting flag and
     * reconnectAttempts are shared by these paths, and a successful onStartResult
     * resets the attempt count.
     */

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
                DOWNSTREAM_PCM_SAMPLE_RATE,
                onPlayStart = {
                    lastPlaybackStartedAtMs = System.currentTimeMillis()
                    bluetoothPlaybackBargeInUsedForCurrentResponse = false
                    pendingLocalBargeInPcmBytes = 0
                    pendingLocalBargeInChunks = 0
                    dialog?.sendResponseStarted()
                },
                onPlayIdle = {
                    lastPlaybackStartedAtMs = 0L
                    bluetoothPlaybackBargeInUsedForCurrentResponse = false
                    pendingLocalBargeInPcmBytes = 0
                    pendingLocalBargeInChunks = 0
                    dialog?.sendResponseEnded()
                },
                onPlayerData = { chunk, length ->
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
            "dialog.start endpoint=${config.endpoint} workspaceId=${config.workspaceId} appId=${config.appId} modelId=${config.modelId} dialogMode=${currentDialogMode.name} taskId=$taskId",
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

    /*
     * Feeds Opus audio frames from a connected device into a multimodal voice dialog session, and
     * keeps that session alive with a repeating heartbeat on the main thread. pushDeviceRecordingFrame
     * cuts each payload into fixed-size Opus frames and decodes them to PCM. It then runs a small
     * voice gate: shared counters of pending chunks, bytes and silent chunks decide when device input
     * turns active and when a local end point is reached. The gate drops some chunks; the others go to
     * diagnostics, the debug sink and sendDialogAudioData. The running flag, dialog and decoder must
     * all be set before any frame can be accepted.
     */

    private fun scheduleHeartbeat() {
        // Removing the pending task first means repeated calls keep a single chain instead of
        // doubling the heartbeat rate.
        mainHandler.removeCallbacks(heartbeatTask)
        mainHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL_MS)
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
                            pendingDeviceRecordingChunks >= DEVICE_AUDIO_INTERRUPT_CHUNKS &&
                            pendingDeviceRecordingPcmBytes >= DEVICE_AUDIO_INTERRUPT_PCM_BYTES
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
                    if (deviceRecordingInputActive && pendingDeviceSilentChunks >= DEVICE_AUDIO_SILENT_END_CHUNKS) {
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

    /*
     * Chooses how a voice conversation records and plays audio, based on the string mode held in
     * currentAudioRouteMode, and keeps a short rolling buffer of recent microphone chunks.
     * configureAudioRoute is the entry point. The phone-microphone modes use MODE_NORMAL and play
     * media to a Bluetooth media device or the loudspeaker. The Bluetooth communication modes request
     * audio focus, switch to MODE_IN_COMMUNICATION, start a Bluetooth route plus SCO and schedule a
     * status check. The android_huawei_ble_opus mode clears communication and SCO routing. Every
     * branch cancels the delayed Runnables still queued on mainHandler first, so checks from an
     * earlier route cannot fire against the new one.
     */

    private fun configureAudioRoute() {
        val am = audioManager ?: return
        // This branch and android_phone_mode share the same steps and differ only in notification
        // text and log wording; neither requests audio focus.
        if (currentAudioRouteMode == "phone_mic_only") {
            ensureRecorderProfile(RecorderProfile.MEDIA_FALLBACK, resume = true)
            pendingBluetoothRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothRouteCheck = null
            pendingBluetoothMediaRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothMediaRouteCheck = null
            // MODE_NORMAL is set and speakerphone switched off before a media device is looked up,
            // so a communication mode left over from an earlier route does not carry over.
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            // routeAudioToBluetoothMedia is tried first and
            // resolvePreferredBluetoothPlaybackDevice(am, false) second; null from both means
            // loudspeaker playback.
            val mediaBluetoothDevice = routeAudioToBluetoothMedia(am)
                ?: resolvePreferredBluetoothPlaybackDevice(am, false)
            ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, mediaBluetoothDevice)
            if (mediaBluetoothDevice != null) {
                updateNotification("已切换到手机麦克风 + 设备外放")
                emitConversationStatus("phone_mode_ready", "已切换到手机模式")
                logZhBluetoothRoute(
                    "手机模式固定走手机麦克风 + 设备外放，不走 fallback。" +
                        "device=${currentDeviceName} mediaDevice=${mediaBluetoothDevice.id}:${mediaBluetoothDevice.type}:${mediaBluetoothDevice.productName ?: "-"} " +
                        "state=${describeAudioRouteState(am)}"
                )
            } else {
                // Fallback: speakerphone is switched on and the player is set again with no target
                // device, replacing the null-device call just made above.
                am.isSpeakerphoneOn = true
                ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, null)
                updateNotification("已切换到手机麦克风 + 本机外放")
                emitConversationStatus("phone_mode_ready", "已切换到手机模式")
                logZhBluetoothRoute(
                    "手机模式未找到蓝牙媒体设备，回退到手机麦克风 + 本机外放。" +
                        "device=${currentDeviceName} state=${describeAudioRouteState(am)}"
                )
            }
        } else if (currentAudioRouteMode == "android_phone_mode") {
            // Android 手机模式：手机麦克风录音 + 蓝牙媒体播放，找不到蓝牙媒体设备时回退本机外放。
            ensureRecorderProfile(RecorderProfile.MEDIA_FALLBACK, resume = true)
            pendingBluetoothRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothRouteCheck = null
            pendingBluetoothMediaRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothMediaRouteCheck = null
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            val mediaBluetoothDevice = routeAudioToBluetoothMedia(am)
                ?: resolvePreferredBluetoothPlaybackDevice(am, false)
            ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, mediaBluetoothDevice)
            if (mediaBluetoothDevice != null) {
                updateNotification("已切换到手机麦克风 + 蓝牙播放")
                emitConversationStatus("phone_mode_ready", "已切换到手机模式")
                logZhBluetoothRoute(
                    "手机模式使用手机麦克风 + 蓝牙媒体播放。" +
                        "device=${currentDeviceName} mediaDevice=${mediaBluetoothDevice.id}:${mediaBluetoothDevice.type}:${mediaBluetoothDevice.productName ?: "-"} " +
                        "state=${describeAudioRouteState(am)}"
                )
            } else {
                am.isSpeakerphoneOn = true
                ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, null)
                updateNotification("已切换到手机麦克风 + 本机外放")
                emitConversationStatus("phone_mode_ready", "已切换到手机模式")
                logZhBluetoothRoute(
                    "手机模式未找到蓝牙媒体设备，回退到手机麦克风 + 本机外放。" +
                        "device=${currentDeviceName} state=${describeAudioRouteState(am)}"
                )
            }
        } else if (currentAudioRouteMode == "android_nonstandard_prefer_hfp") {
            // 非标准蓝牙耳机：先尝试 MODE_IN_COMMUNICATION + HFP/SCO 通话链路，
            // 失败后再回退到手机麦克风模式。
            val nonStandardRecorderProfile = preferredCommunicationRecorderProfile()
            // When the route must be ready before the recorder is built, only the profile and its
            // AEC flag are recorded here, leaving the build for later.
            if (!shouldDelayRecorderBuildUntilRouteReady()) {
                ensureRecorderProfile(nonStandardRecorderProfile, resume = false)
            } else {
                currentRecorderProfile = nonStandardRecorderProfile
                MultiModalDialog.wsUseInternalAEC = nonStandardRecorderProfile.useInternalAec
            }
            // If focus is refused, the mode becomes phone_mic_only and the method calls itself
            // once. That call cannot recurse again, because the phone_mic_only branch never
            // requests focus and replaces the profile chosen above with MEDIA_FALLBACK.
            if (!requestAudioFocusForCommunication()) {
                logZhBluetoothRoute("AudioFocus 被占用，降级为手机麦克风模式")
                currentAudioRouteMode = "phone_mic_only"
                configureAudioRoute()
                return
            }
            pendingBluetoothRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothRouteCheck = null
            pendingBluetoothMediaRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothMediaRouteCheck = null
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
            emitConversationStatus("bluetooth_route_connecting", "正在连接蓝牙通话")
            logZhBluetoothRoute(
                "非标准设备优先尝试 HFP/HeadSet 通话链路，失败后再回退手机麦克风。" +
                    "设备=${currentDeviceName}，候选设备=${describeAvailableCommunicationDevices(am)}，状态=${describeAudioRouteState(am)}"
            )
            // Both calls always run, even when the direct route starts. The status check receives
            // true if either call reports a start; for example, route false and SCO true gives
            // true.
            val preferredRouteStarted = routeAudioToBluetooth(am)
            val hfpFallbackStarted = enableBluetoothSco()
            if (!preferredRouteStarted) {
                logZhBluetoothRoute("非标准设备未直接切到蓝牙通话设备，继续尝试启动 SCO，失败后将回退手机麦克风")
            } else {
                logZhBluetoothRoute("非标准设备已请求切到蓝牙通话设备，并补发 SCO 启动请求，等待链路稳定")
            }
            scheduleBluetoothRouteStatusCheck(preferredRouteStarted || hfpFallbackStarted)
        } else if (currentAudioRouteMode == "android_huawei_ble_opus") {
            // 华为设备默认走 BLE notify + Opus 上行：清理 communication/SCO 路由，
            // 只把播放器绑定到蓝牙媒体输出。
            pendingBluetoothRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothRouteCheck = null
            pendingBluetoothMediaRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothMediaRouteCheck = null
            pendingHuaweiScoInputRetry?.let(mainHandler::removeCallbacks)
            pendingHuaweiScoInputRetry = null
            pendingRecorderDiagnostic?.let(mainHandler::removeCallbacks)
            pendingRecorderDiagnostic = null
            huaweiAudioDataConfirmed = false
            huaweiConsecutiveSilentDiagnostics = 0
            // clearCommunicationDevice exists only from API 31 (S). runCatching discards any
            // exception from it or from stopBluetoothSco so teardown continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { am.clearCommunicationDevice() }
            }
            if (am.isBluetoothScoOn) {
                runCatching { am.stopBluetoothSco() }
            }
            // Unlike the phone modes, this branch has no loudspeaker fallback: a null device is
            // passed to the player as it is, and only the status event is emitted.
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            val mediaBluetoothDevice = resolvePreferredBluetoothPlaybackDevice(am, false)
            ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, mediaBluetoothDevice)
            logZhBluetoothRoute(
                "华为设备默认优先 BLE notify Opus 输入：清理 communication/SCO 路由，仅把播放器绑定到蓝牙媒体输出。" +
                    "device=${currentDeviceName} mediaDevice=${mediaBluetoothDevice?.id ?: -1}:${mediaBluetoothDevice?.type ?: -1}:${mediaBluetoothDevice?.productName ?: "-"} " +
                    "state=${describeAudioRouteState(am)}"
            )
            emitConversationStatus("bluetooth_route_connecting", "等待设备 BLE 音频")
        } else {
            // Here focus is requested before any recorder profile is chosen. The
            // android_nonstandard_prefer_hfp branch, by contrast, sets its profile first and
            // requests focus afterwards.
            if (!requestAudioFocusForCommunication()) {
                logZhBluetoothRoute("AudioFocus 被占用，降级为手机麦克风模式")
                currentAudioRouteMode = "phone_mic_only"
                configureAudioRoute()
                return
            }
            val bluetoothRecorderProfile = preferredCommunicationRecorderProfile()
            if (!shouldDelayRecorderBuildUntilRouteReady()) {
                ensureRecorderProfile(bluetoothRecorderProfile, resume = false)
            } else {
                currentRecorderProfile = bluetoothRecorderProfile
                MultiModalDialog.wsUseInternalAEC = bluetoothRecorderProfile.useInternalAec
                Log.i(
                    TAG,
                    "configureAudioRoute delayRecorderBuild profile=${bluetoothRecorderProfile.name} source=${bluetoothRecorderProfile.audioSource}"
                )
            }
            pendingBluetoothRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothRouteCheck = null
            pendingBluetoothMediaRouteCheck?.let(mainHandler::removeCallbacks)
            pendingBluetoothMediaRouteCheck = null
            // 蓝牙通话链路使用 MODE_IN_COMMUNICATION。
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
            emitConversationStatus("bluetooth_route_connecting", "正在连接蓝牙通话")
            logZhBluetoothRoute("开始准备蓝牙通话链路，设备=${currentDeviceName}，候选设备=${describeAvailableCommunicationDevices(am)}，状态=${describeAudioRouteState(am)}")
            val audioRouteStarted = routeAudioToBluetooth(am)
            val scoStarted = enableBluetoothSco()
            if (!audioRouteStarted) {
                logZhBluetoothRoute("系统未直接切到蓝牙通话设备，继续尝试启动 SCO 通话链路")
            } else {
                logZhBluetoothRoute("已请求系统切换到蓝牙通话设备，并补发 SCO 启动请求，等待链路稳定")
            }
            scheduleBluetoothRouteStatusCheck(audioRouteStarted || scoStarted)
        }
    }

    /**
     * From API 31, returns true only when the communication device is of type SCO, BLE headset or
     * BLE broadcast and isBluetoothScoOn is also true. If the communication device is the built-in
     * speaker, the result is false even with SCO on. Below API 31, isBluetoothScoOn alone decides.
     */
    private fun isBluetoothCommunicationRouteActive(): Boolean {
        val am = audioManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val communicationDevice = am.communicationDevice ?: return false
            when (communicationDevice.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_BROADCAST -> am.isBluetoothScoOn
                else -> false
            }
        } else {
            am.isBluetoothScoOn
        }
    }

    /**
     * Empty arrays are ignored. The deque keeps the newest chunks, oldest first: after chunks A,
     * B, C, D, E it holds B, C, D, E.
     */
    private fun rememberMicPreroll(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        micPrerollQueue.addLast(bytes)
        // A loop rather than a single removal, so the deque is trimmed back to the limit whatever
        // its size before the call.
        while (micPrerollQueue.size > MIC_PREROLL_CHUNKS) {
            micPrerollQueue.removeFirst()
        }
    }

    /**
     * Returns a snapshot of the buffered chunks in arrival order, then empties the buffer, so a
     * second call returns an empty list until rememberMicPreroll adds more.
     */
    private fun consumeMicPreroll(): List<ByteArray> {
        if (micPrerollQueue.isEmpty()) return emptyList()
        val prerollChunks = micPrerollQueue.toList()
        micPrerollQueue.clear()
        return prerollChunks
    }

    /*
     * Runs a voice-conversation service that captures microphone PCM through TYAudioRecorder, screens
     * each frame and forwards it to the MultiModalDialog, and keeps a capped 16 kHz WAV dump of BLE
     * PCM that can be replayed through the player. Frames enter via recorderCallback. After the
     * device-input and barge-in gates, a throttled diagnostic computes signal stats and drives three
     * silence watchdogs (a switch to the phone mic, SCO recovery and SCO restart), and only then are
     * silent frames dropped and the rest sent. ensureRecorderProfile owns the
     * recorder's lifetime. Counters are plain fields shared between the recorder callback and
     * main-thread work posted through mainHandler.
     */

    /**
     * Rebuilds the recorder only when none exists or the profile changes; otherwise it keeps the
     * current recorder and resumes it if asked. The echo-cancellation flag is set on every call,
     * before the early return. On rebuild the old recorder is paused and released inside
     * runCatching, so a failure there does not stop the new one from being built with the
     * profile's audio source.
     */
    private fun ensureRecorderProfile(profile: RecorderProfile, resume: Boolean) {
        val mappingChanged = recorder == null || currentRecorderProfile != profile
        currentRecorderProfile = profile
        // WebSocket 音频处理标记应跟随录音源能力切换，
        // 手机路线/华为远端路线都不具备内置 AEC 语义。
        MultiModalDialog.wsUseInternalAEC = profile.useInternalAec
        if (!mappingChanged) {
            if (resume) {
                recorder?.resume()
            }
            return
        }
        Log.i(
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
        if (resume) {
            recorder?.resume()
        }
    }

    /**
     * Limits the skip log to one line per 3 s, because suppression is checked on every incoming
     * frame.
     */
    private fun maybeLogLocalBargeInSkipped(len: Int, reason: String?) {
        val now = System.currentTimeMillis()
        if (now - lastLocalBargeInSkipLogAtMs < LOCAL_BARGE_IN_SKIP_LOG_INTERVAL_MS) {
            return
        }
        lastLocalBargeInSkipLogAtMs = now
        Log.d(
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
        if (!firstPack && now - lastMicDiagnosticLogAtMs < MIC_DIAGNOSTIC_LOG_INTERVAL_MS) {
            return null
        }
        lastMicDiagnosticLogAtMs = now
        val stats = computePcm16Stats(bytes)
        Log.d(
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
                Log.d(
                    TAG,
                    "skip huawei silent fallback while waiting for BLE device audio frame zeroPct=${stats.zeroPercent} routeActive=${isBluetoothCommunicationRouteActive()}"
                )
            } else if (stats.nearSilent) {
                huaweiConsecutiveSilentDiagnostics++
                if (huaweiConsecutiveSilentDiagnostics >= HUAWEI_SILENT_FALLBACK_THRESHOLD) {
                    Log.w(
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
                if (scoConsecutiveSilentDiagnostics >= SCO_SILENT_RECOVERY_THRESHOLD && scoSilentRecoveryAttempts < SCO_SILENT_RECOVERY_MAX_ATTEMPTS) {
                    Log.w(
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
                if (scoDisconnectedSilentCount >= SCO_DISCONNECTED_RECOVERY_THRESHOLD) {
                    Log.w(
                        TAG,
                        "sco disconnected recovery triggered: $scoDisconnectedSilentCount consecutive silent frames while SCO unexpectedly down, attempting restart routeMode=$currentAudioRouteMode"
                    )
                    val recovered = enableBluetoothSco()
                    if (recovered) {
                        Log.i(TAG, "sco disconnected recovery: SCO restarted successfully")
                        scoDisconnectedSilentCount = 0
                    } else {
                        Log.w(TAG, "sco disconnected recovery: SCO restart failed, emitting error")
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
            Log.w(
                TAG,
                "$source sendAudioData skipped dialogReady=false bytes=${pcm.size}"
            )
            return
        }
        val sendResult = runCatching { activeDialog.sendAudioData(pcm) }
        sendResult.onSuccess {
            Log.d(TAG, "$source sendAudioData bytes=${pcm.size}")
        }
        sendResult.onFailure { error ->
            Log.w(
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
        if (now - lastMicDiagnosticLogAtMs < MIC_DIAGNOSTIC_LOG_INTERVAL_MS) {
            return
        }
        lastMicDiagnosticLogAtMs = now
        val stats = computePcm16Stats(pcm)
        Log.d(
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
            bleDebugWavDir.listFiles()
                ?.filter { it.isFile && it.extension.equals("wav", ignoreCase = true) }
                ?.maxByOrNull { it.lastModified() }
        }

        if (selectedFile == null || !selectedFile.exists()) {
            Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=file-missing dir=${bleDebugWavDir.absolutePath}"
            )
            return false
        }

        bleDebugWavFile = selectedFile
        Log.d(
            TAG,
            "playLastBleDebugWav selected path=${selectedFile.absolutePath} fileBytes=${selectedFile.length()}"
        )

        val fileBytes = runCatching { selectedFile.readBytes() }.getOrElse { error ->
            Log.w(
                TAG,
                "playLastBleDebugWav read failed path=${selectedFile.absolutePath}",
                error
            )
            return false
        }

        // A file of 44 bytes or fewer holds at most the header, so it has no sample data to play.
        if (fileBytes.size <= 44) {
            Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=wav-empty path=${selectedFile.absolutePath}"
            )
            return false
        }

        // Skip the 44-byte WAV header.
        val pcmBytes = fileBytes.copyOfRange(44, fileBytes.size)
        if (pcmBytes.isEmpty()) {
            Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=pcm-empty path=${selectedFile.absolutePath}"
            )
            return false
        }

        val activePlayer = player
        if (activePlayer == null) {
            Log.w(
                TAG,
                "playLastBleDebugWav skipped reason=player-not-ready path=${selectedFile.absolutePath}"
            )
            return false
        }

        activePlayer.interruptPlayback()
        activePlayer.enqueue(pcmBytes)
        Log.d(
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
            bleDebugWavFile = File(bleDebugWavDir, "ble_pcm_debug_$stamp.wav")
            Log.d(
                TAG,
                "appendBleDebugPcm create path=${bleDebugWavFile?.absolutePath}"
            )
        }
        val remaining = BLE_DEBUG_MAX_BYTES - bleDebugWavBuffer.size()
        if (remaining <= 0) {
            Log.d(
                TAG,
                "appendBleDebugPcm skip reason=max-bytes-reached total=${bleDebugWavBuffer.size()} limit=$BLE_DEBUG_MAX_BYTES"
            )
            return
        }
        val appendBytes = minOf(pcm.size, remaining)
        bleDebugWavBuffer.write(pcm, 0, appendBytes)
        bleWavDebugRecorder?.appendPcm(pcm.copyOf(appendBytes))
        Log.d(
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
            Log.d(
                TAG,
                "flushBleDebugWav success path=${outputFile.absolutePath} pcmBytes=${bleDebugWavBuffer.size()} fileBytes=${outputFile.length()}"
            )
        }.onFailure { error ->
            Log.w(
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

    /*
     * Runs a voice-conversation Service that sets up the Bluetooth communication audio route for a PCM
     * player. It requests voice-call audio focus, starts SCO or selects a communication device, then
     * polls on the main-thread handler until the route is confirmed. When the route cannot be
     * confirmed, it falls back to a Bluetooth media route or the phone microphone. Timestamps and five
     * cancellable Runnable slots are shared across these steps, and disableBluetoothSco clears all of
     * them, so no queued check fires after teardown. It also measures 16-bit PCM levels and decides
     * Huawei-specific playback protections.
     */

    /**
     * Scans interleaved little-endian 16-bit samples once, gathering peak, RMS and the share of
     * near-silent samples; a trailing odd byte is ignored by the integer halving.
     */
    private fun computePcm16Stats(bytes: ByteArray): Pcm16Stats {
        val sampleCount = bytes.size / 2
        if (sampleCount <= 0) {
            // Empty or one-byte input reports zero samples, 100% near-silent and suspected
            // all-zero, so callers treat it as silence.
            return Pcm16Stats(0, 0, 0, 100, true)
        }
        var peak = 0
        var zeroish = 0
        var sumSquares = 0.0
        for (i in 0 until sampleCount) {
            // Little-endian signed 16-bit sample
            val lo = bytes[i * 2].toInt() and 0xFF
            // The high byte keeps its sign through toInt, which sign-extends the sample: bytes
            // 0xFF,0xFF give (-1 shl 8) or 255 = -1, while 0x34,0x12 give 18*256+52 = 4660.
            val hi = bytes[i * 2 + 1].toInt()
            val sample = ((hi shl 8) or lo)
            val abs = kotlin.math.abs(sample)
            if (abs > peak) peak = abs
            // Samples within ±8 count as near-silent.
            if (abs <= 8) zeroish++
            val sample64 = sample.toDouble()
            sumSquares += sample64 * sample64
        }
        // Squares are summed as Double to avoid Int overflow, and the root is truncated toward
        // zero.
        val rms = kotlin.math.sqrt(sumSquares / sampleCount).toInt()
        val zeroPercent = (zeroish * 100) / sampleCount
        // Both conditions must hold: 1000 samples with 950 near-silent give 95%, which is flagged
        // only if RMS is also below 200.
        val suspectedAllZero = rms < 200 && zeroPercent > 90
        return Pcm16Stats(sampleCount, rms, peak, zeroPercent, suspectedAllZero)
    }

    /**
     * True only when a playback start was recorded and less than 500 ms have elapsed; a start at
     * 1000 is protected at 1400 but not at 1500.
     */
    private fun isWithinBluetoothPlaybackProtectionWindow(now: Long): Boolean {
        val startedAt = lastPlaybackStartedAtMs
        return startedAt > 0L && now - startedAt < BLUETOOTH_PLAYBACK_PROTECTION_MS
    }

    /**
     * Depends only on the device check, not on whether playback is currently running.
     */
    private fun shouldSuppressLocalBargeInDuringPlayback(): Boolean {
        return HuaweiCompatibilityHelper.isHuaweiDevice()
    }

    private fun shouldUseHuaweiBluetoothPlaybackProtection(activePlayer: SimplePcmPlayer): Boolean {
        if (!HuaweiCompatibilityHelper.isHuaweiDevice()) {
            return false
        }
        return activePlayer.isBluetoothOutputRouteActive()
    }

    /**
     * No device check happens here; the result is true exactly when a player exists and reports
     * active playback.
     */
    private fun shouldSuppressHuaweiEndpointDuringPlayback(): Boolean {
        val activePlayer = player ?: return false
        if (!activePlayer.isPlaybackActive()) {
            return false
        }
        return true
    }

    /**
     * The route check only feeds the log line, and DUPLEX is returned in every case.
     */
    private fun resolveDialogMode(): Constant.DialogMode {
        val routeActive = isBluetoothCommunicationRouteActive()
        val selectedMode = Constant.DialogMode.DUPLEX
        Log.d(
            TAG,
            "resolveDialogMode manufacturer=${Build.MANUFACTURER} brand=${Build.BRAND} " +
                "routeActive=$routeActive selected=${selectedMode.name}"
        )
        return selectedMode
    }

    @SuppressLint("MissingPermission")
    private fun routeAudioToBluetooth(am: AudioManager): Boolean {
        // Communication-device selection needs API 31 (S); older releases report failure so the
        // caller can use the SCO path instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false

        // Bluetooth SCO and BLE headset/speaker devices are the eligible communication routes.
        val allowedTypes = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )
        // Takes the first eligible device in the order the system lists them; with none available,
        // nothing is changed.
        val candidate = am.availableCommunicationDevices.firstOrNull {
            it.type in allowedTypes
        } ?: return false

        val routed = am.setCommunicationDevice(candidate)
        Log.d(TAG, "routeAudioToBluetooth candidateType=${candidate.type} name=${candidate.productName} routed=$routed")
        logZhBluetoothRoute(
            "\u5c1d\u8bd5\u5207\u6362\u84dd\u7259\u901a\u8bdd\u8bbe\u5907\uff1atype=${candidate.type} name=${candidate.productName} result=$routed " +
                "state=${describeAudioRouteState(am)}"
        )
        // The notification is updated only after the system accepts the device.
        if (!routed) return false

        updateNotification("语音已切换到蓝牙通话设备")
        return true
    }

    /**
     * Uses the stream-based focus API with STREAM_VOICE_CALL; it fails without a manager, and any
     * result other than GRANTED counts as refused.
     */
    private fun requestAudioFocusForCommunication(): Boolean {
        val am = audioManager ?: return false
        @Suppress("DEPRECATION")
        val result = am.requestAudioFocus(
            focusChangeListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN
        )
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        logZhBluetoothRoute(
            "AudioFocus \u8bf7\u6c42\u7ed3\u679c\uff1a${if (granted) "\u5df2\u6388\u4e88" else "\u88ab\u62d2\u7edd"} " +
                "(result=$result)"
        )
        return granted
    }

    /**
     * Returns true once SCO has been requested, not once it is connected. startBluetoothSco
     * completes asynchronously, which is why scheduleBluetoothRouteStatusCheck polls afterwards.
     */
    private fun enableBluetoothSco(): Boolean {
        val am = audioManager ?: return false
        if (!am.isBluetoothScoAvailableOffCall) {
            logZhBluetoothRoute("\u7cfb\u7edf\u62a5\u544a\u5f53\u524d\u4e0d\u652f\u6301\u79bb\u7ebf\u542f\u52a8 SCO \u901a\u8bdd\u94fe\u8def")
            return false
        }
        // Speakerphone is turned off before the availability check, so an early return still
        // leaves it off.
        am.isSpeakerphoneOn = false
        // Any one signal is enough: A2DP on, SCO already on, or an eligible device found by
        // hasLegacyBluetoothDevice.
        val legacyAvailable = am.isBluetoothA2dpOn || am.isBluetoothScoOn || hasLegacyBluetoothDevice(am)
        if (!legacyAvailable) {
            logZhBluetoothRoute("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u4e8e\u542f\u52a8 SCO \u7684\u84dd\u7259\u97f3\u9891\u8bbe\u5907")
            return false
        }
        Log.d(
            TAG,
            "enableBluetoothSco available=true a2dp=${am.isBluetoothA2dpOn} " +
                "sco=${am.isBluetoothScoOn} legacy=${hasLegacyBluetoothDevice(am)}"
        )
        logZhBluetoothRoute(
            "\u5f00\u59cb\u62c9\u8d77 SCO\uff1aa2dp=${am.isBluetoothA2dpOn} sco=${am.isBluetoothScoOn} " +
                "legacy=${hasLegacyBluetoothDevice(am)} state=${describeAudioRouteState(am)}"
        )
        @Suppress("DEPRECATION")
        am.startBluetoothSco()
        // The mode is switched to in-communication right after the SCO request, so capture and
        // playback follow voice-call routing.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        return true
    }

    private fun hasLegacyBluetoothDevice(am: AudioManager): Boolean {
        // On S and later only the communication-device list counts; earlier releases fall back to
        // the A2DP and SCO flags.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.availableCommunicationDevices.any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
        } else {
            am.isBluetoothA2dpOn || am.isBluetoothScoOn
        }
    }

    /**
     * Teardown cancels every pending route, retry and diagnostic callback first, so none can
     * reapply routing afterwards; this happens even when no AudioManager exists.
     */
    private fun disableBluetoothSco() {
        pendingBluetoothRouteCheck?.let { mainHandler.removeCallbacks(it) }
        pendingBluetoothRouteCheck = null
        pendingBluetoothMediaRouteCheck?.let { mainHandler.removeCallbacks(it) }
        pendingBluetoothMediaRouteCheck = null
        pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiScoInputRetry = null
        pendingHuaweiRouteReadyRecorderBuild?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiRouteReadyRecorderBuild = null
        pendingRecorderDiagnostic?.let { mainHandler.removeCallbacks(it) }
        pendingRecorderDiagnostic = null
        lastBluetoothRouteReadyAtMs = 0L
        lastRecorderBuildAtMs = 0L
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Wrapped in runCatching so a failure here does not stop the remaining teardown steps.
            runCatching { am.clearCommunicationDevice() }
        }
        // SCO is stopped only if it is currently on, avoiding a stop call for a link that was
        // never started.
        val scoWasOn = am.isBluetoothScoOn
        if (scoWasOn) {
            @Suppress("DEPRECATION")
            am.stopBluetoothSco()
        }
        am.mode = AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = false
        @Suppress("DEPRECATION")
        am.abandonAudioFocus(focusChangeListener)
        // Resets the player to the communication output mode with no preferred device.
        ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.VOICE_COMMUNICATION)
    }

    /**
     * Keeps at most one pending route check by cancelling the previous one first. The first check
     * waits 1200 ms and retries wait 250 ms, so attempt 8, the final one, runs 1200 + 7 × 250 =
     * 2950 ms after the first schedule.
     */
    private fun scheduleBluetoothRouteStatusCheck(
        started: Boolean,
        attempt: Int = 1,
    ) {
        pendingBluetoothRouteCheck?.let { mainHandler.removeCallbacks(it) }
        // When the SCO request was never issued, it tries the media route immediately and emits a
        // failure status only if that also fails.
        if (!started) {
            logZhBluetoothRoute("SCO \u542f\u52a8\u8bf7\u6c42\u672a\u53d1\u51fa\uff0c\u6539\u4e3a\u5c1d\u8bd5\u84dd\u7259\u5a92\u4f53\u94fe\u8def\u964d\u7ea7")
            if (!fallbackToBluetoothMediaRoute()) {
                emitConversationStatus("bluetooth_route_failed", "\u84dd\u7259\u901a\u8bdd\u8fde\u63a5\u5931\u8d25")
            }
            return
        }
        val runnable = Runnable {
            val isBtRouteActive = isBluetoothCommunicationRouteActive()
            if (isBtRouteActive) {
                // The callback passed here decides between success and fallback once the route is
                // up; a true result means it has taken over, so this Runnable returns without
                // clearing the slot itself.
                val recorderPrepared = ensureCommunicationRecorderWhenRouteReady({
                    val recorderAudioManager = audioManager
                    val isHuaweiDevice = HuaweiCompatibilityHelper.isHuaweiDevice()
                    val preferredPlaybackDevice =
                        if (isHuaweiDevice || recorderAudioManager == null) {
                            null
                        } else {
                            resolvePreferredBluetoothPlaybackDevice(
                                manager = recorderAudioManager,
                                preferVoiceRoute = true,
                                communicationDevice =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        recorderAudioManager.communicationDevice
                                    } else {
                                        null
                                    },
                            )
                        }
                    ensurePlayerOutputMode(
                        SimplePcmPlayer.OutputMode.VOICE_COMMUNICATION,
                        preferredDevice = preferredPlaybackDevice,
                    )
                    // With no preferred device this is automatically true; otherwise the player
                    // must confirm it actually landed on that device.
                    val playerMatchedBluetooth =
                        preferredPlaybackDevice == null || player?.isRoutedToPreferredDevice() == true

                    // Huawei devices always take the ready path, even if the player did not match.
                    if (playerMatchedBluetooth || isHuaweiDevice) {
                        // Records when the route became ready before scheduling the Huawei SCO
                        // input retry.
                        lastBluetoothRouteReadyAtMs = System.currentTimeMillis()
                        scheduleHuaweiScoInputRetryIfNeeded()
                        logZhBluetoothRoute(
                            if (isHuaweiDevice) {
                                "\u534e\u4e3a\u8bbe\u5907\u84dd\u7259\u901a\u8bdd\u94fe\u8def\u5df2\u5c31\u7eea\uff0c\u5f55\u97f3\u5668\u5ef6\u8fdf\u7a33\u6001\u5b8c\u6210\u540e\u6309\u7cfb\u7edf communication route \u4fdd\u6301\u901a\u8bdd\u64ad\u653e " +
                                    "state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                            } else {
                                "\u84dd\u7259\u901a\u8bdd\u94fe\u8def\u5df2\u5c31\u7eea\uff0c\u64ad\u653e\u5668\u4e5f\u5df2\u5207\u5230\u84dd\u7259\u901a\u8bdd\u901a\u9053 " +
                                    "state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                            }
                        )
                        emitConversationStatus("bluetooth_route_ready", "\u84dd\u7259\u901a\u8bdd\u5df2\u8fde\u63a5")
                        pendingBluetoothRouteCheck = null
                    } else {
                        // Non-standard devices fall back to the phone mic instead of the media route
                        val preferPhoneMic = currentAudioRouteMode == "android_nonstandard_prefer_hfp"
                        logZhBluetoothRoute(
                            if (preferPhoneMic) {
                                "\u975e\u6807\u51c6\u8bbe\u5907\u84dd\u7259\u901a\u8bdd\u8bbe\u5907\u5df2\u5c31\u7eea\uff0c\u4f46\u64ad\u653e\u5668\u672a\u8ddf\u968f\u5207\u5230\u84dd\u7259\u8f93\u51fa\uff0c\u51c6\u5907\u5207\u6362\u5230\u624b\u673a\u9ea6\u514b\u98ce + \u8bbe\u5907\u5916\u653e " +
                                    "state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                            } else {
                                "\u84dd\u7259\u901a\u8bdd\u8bbe\u5907\u5df2\u5c31\u7eea\uff0c\u4f46\u64ad\u653e\u5668\u672a\u8ddf\u968f\u5207\u5230\u84dd\u7259\u8f93\u51fa\uff0c\u51c6\u5907\u6539\u8d70\u5a92\u4f53\u94fe\u8def\u515c\u5e95 " +
                                    "state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                            }
                        )
                        if (preferPhoneMic) {
                            // This branch calls the phone-mic fallback without a device check.
                            fallbackToPhoneMicOnHuawei()
                        } else if (!fallbackToBluetoothMediaRoute()) {
                            emitConversationStatus("bluetooth_route_failed", "\u84dd\u7259\u901a\u8bdd\u8fde\u63a5\u5931\u8d25")
                        }
                        pendingBluetoothRouteCheck = null
                    }
                })
                if (recorderPrepared) {
                    return@Runnable
                }
            } else {
                val recorderAudioManager = audioManager
                // A route that is not yet ready cancels any queued route-ready recorder build, so
                // it cannot run against an unready route.
                pendingHuaweiRouteReadyRecorderBuild?.let { mainHandler.removeCallbacks(it) }
                pendingHuaweiRouteReadyRecorderBuild = null
                // Attempts 1 to 7 reschedule themselves; only attempt 8 reaches the fallback logic
                // below.
                if (attempt < BLUETOOTH_ROUTE_CHECK_MAX_ATTEMPTS) {
                    logZhBluetoothRoute(
                        "\u84dd\u7259\u901a\u8bdd\u94fe\u8def\u5c1a\u672a\u5b8c\u5168\u5c31\u7eea\uff0c\u7ee7\u7eed\u7b49\u5f85 SCO \u7a33\u5b9a " +
                            "attempt=$attempt/8 state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                    )
                    scheduleBluetoothRouteStatusCheck(true, attempt + 1)
                    return@Runnable
                }
                val preferPhoneMic = currentAudioRouteMode == "android_nonstandard_prefer_hfp"
                logZhBluetoothRoute(
                    if (preferPhoneMic) {
                        "\u975e\u6807\u51c6\u8bbe\u5907\u84dd\u7259\u901a\u8bdd\u94fe\u8def\u68c0\u67e5\u5931\u8d25\uff0c\u51c6\u5907\u5207\u6362\u5230\u624b\u673a\u9ea6\u514b\u98ce + \u8bbe\u5907\u5916\u653e " +
                            "state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                    } else {
                        "\u84dd\u7259\u901a\u8bdd\u94fe\u8def\u68c0\u67e5\u5931\u8d25\uff0c\u51c6\u5907\u5207\u6362\u5230\u84dd\u7259\u5a92\u4f53\u94fe\u8def\u7ee7\u7eed\u5bf9\u8bdd " +
                            "state=${recorderAudioManager?.let { describeAudioRouteState(it) } ?: "no-manager"}"
                    }
                )
                if (preferPhoneMic) {
                    // On Huawei devices the phone-mic fallback is used; other devices in this mode
                    // get a route error instead of a media-route attempt.
                    if (HuaweiCompatibilityHelper.isHuaweiDevice()) {
                        fallbackToPhoneMicOnHuawei()
                    } else {
                        emitConversationRouteError(
                            "\u84dd\u7259\u901a\u8bdd\u94fe\u8def\u68c0\u67e5\u8d85\u65f6\uff0cSCO \u8def\u7531\u672a\u80fd\u7a33\u5b9a\u5efa\u7acb\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\u8bbe\u5907"
                        )
                    }
                } else if (!fallbackToBluetoothMediaRoute()) {
                    emitConversationStatus("bluetooth_route_failed", "\u84dd\u7259\u901a\u8bdd\u8fde\u63a5\u5931\u8d25")
                }
            }
            // Clears the slot after a terminal outcome or when recorder preparation returned
            // false; rescheduling paths return earlier because the new check already occupies the
            // slot.
            pendingBluetoothRouteCheck = null
        }
        // Stored before posting so a later call or disableBluetoothSco can cancel it.
        pendingBluetoothRouteCheck = runnable
        mainHandler.postDelayed(runnable, if (attempt == 1) BLUETOOTH_ROUTE_CHECK_DELAY_MS else BLUETOOTH_ROUTE_CHECK_RETRY_MS)
    }

    /*
     * Manages audio routing for a running voice conversation in an Android Service, moving between a
     * Bluetooth SCO call link and plain Bluetooth media output. Every delayed step is posted to one
     * main-looper Handler. Each step is kept in a pending Runnable field so a newer step can cancel it
     * before rescheduling. After an SCO start, the code polls until the communication route is active,
     * then builds the recorder and emits a route-ready status. If polling runs out, it drops to media
     * routing with a recorder profile that does not need SCO, while silence counters drive a separate
     * SCO restart recovery and a phone-microphone fallback.
     */

    /**
     * Polls for the SCO communication route after an SCO start request. The first check runs after
     * 1200 ms and later checks every 250 ms up to attempt 8, so the last check lands about 2950 ms
     * (1200 + 7 × 250) after the first call before falling back to media routing.
     */
    private fun scheduleHuaweiBleOpusScoRouteStatusCheck(
        started: Boolean,
        mediaDevice: AudioDeviceInfo?,
        attempt: Int = 1,
    ) {
        // Removing the previous check first keeps a single poll chain alive when this is called
        // again.
        pendingBluetoothRouteCheck?.let(mainHandler::removeCallbacks)
        if (!started) {
            logZhBluetoothRoute("华为 BLE notify Opus HFP tap 测试：SCO 启动请求未发出，回退到纯蓝牙媒体播放")
            if (!fallbackToBluetoothMediaRoute()) {
                emitConversationStatus("bluetooth_route_failed", "蓝牙通话连接失败")
            }
            return
        }
        val runnable = Runnable {
            if (isBluetoothCommunicationRouteActive()) {
                // When this returns false, polling stops below without any fallback, because
                // pendingBluetoothRouteCheck is just cleared.
                val ready = ensureCommunicationRecorderWhenRouteReady({
                    val manager = audioManager
                    ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, mediaDevice)
                    // Records when the ready status was last emitted.
                    lastBluetoothRouteReadyAtMs = System.currentTimeMillis()
                    scheduleHuaweiScoInputRetryIfNeeded()
                    val state = manager?.let(::describeAudioRouteState) ?: "no-manager"
                    logZhBluetoothRoute(
                        "华为 BLE notify Opus HFP tap 测试：后台 SCO 已就绪，录音器稳定后继续保持蓝牙媒体播放。" +
                            "state=$state mediaDevice=${mediaDevice?.id ?: -1}:${mediaDevice?.type ?: -1}:${mediaDevice?.productName ?: "-"}",
                    )
                    emitConversationStatus("bluetooth_route_ready", "蓝牙通话已连接")
                    pendingBluetoothRouteCheck = null
                })
                if (ready) {
                    return@Runnable
                }
                pendingBluetoothRouteCheck = null
                return@Runnable
            }
            val manager = audioManager
            // The route is not active yet, so any queued recorder build for a ready route is
            // dropped before the next poll.
            pendingHuaweiRouteReadyRecorderBuild?.let(mainHandler::removeCallbacks)
            pendingHuaweiRouteReadyRecorderBuild = null
            if (attempt < BLUETOOTH_ROUTE_CHECK_MAX_ATTEMPTS) {
                val state = manager?.let(::describeAudioRouteState) ?: "no-manager"
                logZhBluetoothRoute("华为 BLE notify Opus HFP tap 测试：等待 SCO 稳定 attempt=$attempt/8 state=$state")
                scheduleHuaweiBleOpusScoRouteStatusCheck(started = true, mediaDevice = mediaDevice, attempt = attempt + 1)
                return@Runnable
            }
            val state = manager?.let(::describeAudioRouteState) ?: "no-manager"
            logZhBluetoothRoute("华为 BLE notify Opus HFP tap 测试：SCO 链路检查失败，回退到纯蓝牙媒体播放 state=$state")
            if (!fallbackToBluetoothMediaRoute()) {
                emitConversationStatus("bluetooth_route_failed", "蓝牙通话连接失败")
            }
            pendingBluetoothRouteCheck = null
        }
        pendingBluetoothRouteCheck = runnable
        mainHandler.postDelayed(runnable, if (attempt == 1) BLUETOOTH_ROUTE_CHECK_DELAY_MS else BLUETOOTH_ROUTE_CHECK_RETRY_MS)
    }

    /**
     * Returns false only when there is no AudioManager or no Bluetooth media device. It returns
     * true otherwise, even when route verification is deferred.
     */
    private fun fallbackToBluetoothMediaRoute(): Boolean {
        val manager = audioManager ?: return false

        // Queued SCO-side work is cancelled first so none of those runnables fire after the route
        // has changed.
        pendingHuaweiScoInputRetry?.let(mainHandler::removeCallbacks)
        pendingHuaweiScoInputRetry = null
        pendingHuaweiRouteReadyRecorderBuild?.let(mainHandler::removeCallbacks)
        pendingHuaweiRouteReadyRecorderBuild = null
        pendingRecorderDiagnostic?.let(mainHandler::removeCallbacks)
        pendingRecorderDiagnostic = null

        val bluetoothDevice = routeAudioToBluetoothMedia(manager)
        if (bluetoothDevice == null) {
            logZhBluetoothRoute("蓝牙媒体链路降级失败：当前没有可用的蓝牙媒体设备")
            return false
        }
        // 切换到不依赖 SCO 的录音配置（VOICE_RECOGNITION，无内置回声消除）。
        ensureRecorderProfile(RecorderProfile.MEDIA_FALLBACK, true)
        logZhBluetoothRoute("媒体链路降级时切换录音配置：source=VOICE_RECOGNITION internalAec=false")
        ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, bluetoothDevice)
        // If the route does not verify at once, a later validation is scheduled and the
        // notification and ready status below are skipped here.
        if (!verifyBluetoothMediaRoute(manager, bluetoothDevice, stage = "immediate")) {
            scheduleBluetoothMediaRouteValidation(bluetoothDevice)
            return true
        }

        updateNotification("已切换到蓝牙媒体链路")
        emitConversationStatus("bluetooth_media_route_ready", "已切换到蓝牙媒体链路")
        val currentDeviceSummary = describeCurrentCommunicationDevice(manager)
        val playerRouteSummary = player?.describeCurrentRoutedDevice() ?: "none"
        logZhBluetoothRoute(
            "SCO 链路失败，已降级到蓝牙媒体链路，当前设备=${currentDeviceSummary} 播放器路由=$playerRouteSummary",
        )
        return true
    }

    /**
     * Tears SCO down, restarts it 1500 ms later and judges the result 2000 ms after that, so one
     * attempt takes about 3.5 s. A second failed attempt resets the counters and emits a route
     * error.
     */
    private fun attemptScoSilentRecovery() {
        if (!running || scoSilentRecoveryInProgress) return
        scoSilentRecoveryInProgress = true
        // Incremented before the manager check, so an attempt aborted for a missing AudioManager
        // still counts.
        scoSilentRecoveryAttempts++
        val attempt = scoSilentRecoveryAttempts
        val manager = audioManager ?: run {
            scoSilentRecoveryInProgress = false
            return
        }

        logZhBluetoothRoute("SCO silent recovery attempt=$attempt/2: stopping SCO, will restart after 1500ms")

        // clearCommunicationDevice exists only from API 31, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { manager.clearCommunicationDevice() }
        }
        if (manager.isBluetoothScoOn) {
            runCatching { manager.stopBluetoothSco() }
        }
        // Normal mode with the speaker off gives the restart a plain starting state.
        manager.mode = AudioManager.MODE_NORMAL
        manager.isSpeakerphoneOn = false

        val restart = Runnable {
            pendingScoSilentRecovery = null
            if (!running) {
                scoSilentRecoveryInProgress = false
                return@Runnable
            }
            val started = enableBluetoothSco()
            logZhBluetoothRoute("SCO silent recovery restart: scoStarted=$started, waiting 2000ms for audio")

            // 给 SCO 2s 稳定时间后，根据 scoConsecutiveSilentDiagnostics 判断音频是否恢复。
            mainHandler.postDelayed({
                if (!running) {
                    scoSilentRecoveryInProgress = false
                    pendingScoSilentRecovery = null
                    return@postDelayed
                }
                val stillSilent = scoConsecutiveSilentDiagnostics != 0
                if (!stillSilent) {
                    Log.i(TAG, "SCO silent recovery successful after $scoSilentRecoveryAttempts attempts")
                    logZhBluetoothRoute("SCO silent recovery successful: audio flow restored")
                    scoSilentRecoveryInProgress = false
                    scoSilentRecoveryAttempts = 0
                    pendingScoSilentRecovery = null
                } else if (scoSilentRecoveryAttempts < SCO_SILENT_RECOVERY_MAX_ATTEMPTS) {
                    // 还是不通，允许再试一次
                    logZhBluetoothRoute("SCO silent recovery not yet confirmed, will retry. attempt=$scoSilentRecoveryAttempts/2")
                    // Clearing the flag and the silent counter lets a later call start attempt 2
                    // from a fresh count; nothing is rescheduled here.
                    scoSilentRecoveryInProgress = false
                    scoConsecutiveSilentDiagnostics = 0
                } else {
                    // 2 次都失败，上报链路错误
                    Log.w(TAG, "SCO silent recovery failed after 2 attempts, falling back to phone mic + Bluetooth media playback")
                    scoSilentRecoveryInProgress = false
                    pendingScoSilentRecovery = null
                    scoConsecutiveSilentDiagnostics = 0
                    scoSilentRecoveryAttempts = 0
                    emitConversationRouteError("检测到蓝牙通话录音持续静音，SCO 链路恢复失败，请尝试重新连接设备")
                }
            }, SCO_RECOVERY_VERIFY_DELAY_MS)
        }
        pendingScoSilentRecovery = restart
        mainHandler.postDelayed(restart, SCO_RECOVERY_RESTART_DELAY_MS)
    }

    /**
     * Abandons the SCO microphone when real audio was never confirmed. It cancels queued SCO work,
     * releases SCO and switches the recorder to MEDIA_FALLBACK. It then plays through a Bluetooth
     * media device and reports the route as ready, and it does nothing once
     * huaweiAudioDataConfirmed is set.
     */
    private fun fallbackToPhoneMicOnHuawei() {
        if (!running || huaweiAudioDataConfirmed) return
        val manager = audioManager ?: return
        logZhBluetoothRoute("华为设备蓝牙麦克风持续静音（${huaweiConsecutiveSilentDiagnostics} 帧），系统白名单拦截 SCO 录音，切换到手机麦克风 + 蓝牙媒体播放")
        pendingHuaweiScoInputRetry?.let(mainHandler::removeCallbacks)
        pendingHuaweiScoInputRetry = null
        pendingHuaweiRouteReadyRecorderBuild?.let(mainHandler::removeCallbacks)
        pendingHuaweiRouteReadyRecorderBuild = null
        pendingRecorderDiagnostic?.let(mainHandler::removeCallbacks)
        pendingRecorderDiagnostic = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { manager.clearCommunicationDevice() }
        }
        if (manager.isBluetoothScoOn) {
            // 显式关闭 SCO，释放通话链路。
            runCatching { manager.stopBluetoothSco() }
            Log.i(TAG, "[route-cn] 已请求关闭蓝牙 SCO，释放通话链路以便媒体播放")
        }
        manager.mode = AudioManager.MODE_NORMAL
        manager.isSpeakerphoneOn = false
        // 录音器：换成 VOICE_RECOGNITION 无回声消除
        ensureRecorderProfile(RecorderProfile.MEDIA_FALLBACK, true)
        // 播放器：切到蓝牙媒体输出
        val btDevice = routeAudioToBluetoothMedia(manager)
            ?: resolvePreferredBluetoothPlaybackDevice(manager, false)
        // If routing returned no device, a preferred playback device was looked up instead;
        // btDevice may still be null and is passed on as is.
        ensurePlayerOutputMode(SimplePcmPlayer.OutputMode.MEDIA, btDevice)
        // 重置静音计数
        huaweiConsecutiveSilentDiagnostics = 0
        emitConversationStatus("bluetooth_route_ready", "蓝牙通话已连接")
        logZhBluetoothRoute(
            "华为 SCO 静音回退完成：手机麦克风 + 蓝牙媒体播放 device=${currentDeviceName} mediaDevice=${btDevice?.id ?: -1}:${btDevice?.type ?: -1}:${btDevice?.productName ?: "-"}",
        )
    }

    /*
     * Manages the recorder and audio route for a voice conversation, with a main-thread Handler
     * running all deferred work. ensureCommunicationRecorderWhenRouteReady picks a RecorderProfile.
     * When the route is not yet ready, it polls for the target Bluetooth input before building the
     * first recorder. scheduleHuaweiScoInputRetryIfNeeded then steps through
     * HUAWEI_SCO_INPUT_EXPERIMENTS every 2.5 s until the Bluetooth mic is active and audio has been
     * confirmed. Each deferred task is kept in a pending field, so a newer schedule or
     * emitConversationRouteError can remove it; emitConversationRouteError also returns the
     * AudioManager to normal mode.
     */

    // Route-error cleanup, choice of the recorder profile, Huawei SCO input retries, and diagnostics
    // of Bluetooth recording.

    /**
     * Without an AudioManager it returns before cancelling anything or emitting a status.
     */
    private fun emitConversationRouteError(reason: String) {
        val am = audioManager ?: return

        // Every queued check is removed first, so a delayed retry or build cannot rebuild the
        // recorder after the route is torn down below.
        pendingBluetoothRouteCheck?.let { mainHandler.removeCallbacks(it) }
        pendingBluetoothRouteCheck = null

        pendingBluetoothMediaRouteCheck?.let { mainHandler.removeCallbacks(it) }
        pendingBluetoothMediaRouteCheck = null

        pendingRecorderDiagnostic?.let { mainHandler.removeCallbacks(it) }
        pendingRecorderDiagnostic = null

        pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiScoInputRetry = null

        pendingHuaweiRouteReadyRecorderBuild?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiRouteReadyRecorderBuild = null

        // clearCommunicationDevice exists only from API 31. runCatching keeps a throwing platform
        // call from skipping the mode and speakerphone reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { am.clearCommunicationDevice() }
        }
        if (am.isBluetoothScoOn) {
            runCatching { am.stopBluetoothSco() }
        }
        am.mode = AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = false

        // The status is emitted only after the route reset has finished.
        emitConversationStatus("conversation_error", reason)
        logZhBluetoothRoute("非华为非标准设备蓝牙路由异常，已发送 conversation_error 通知 Flutter 展示错误弹窗 reason=$reason device=$currentDeviceName")
    }

    /**
     * Devices failing the HuaweiCompatibilityHelper check always get COMMUNICATION. The others get
     * the profile for the current experiment; for example, an index pointing at MIC gives
     * HUAWEI_MIC.
     */
    private fun preferredCommunicationRecorderProfile(): RecorderProfile {
        if (!HuaweiCompatibilityHelper.isHuaweiDevice()) {
            return RecorderProfile.COMMUNICATION
        }
        return when (HUAWEI_SCO_INPUT_EXPERIMENTS[huaweiScoInputExperimentIndex]) {
            HuaweiScoInputExperiment.VOICE_COMMUNICATION -> RecorderProfile.COMMUNICATION
            HuaweiScoInputExperiment.VOICE_RECOGNITION -> RecorderProfile.HUAWEI_VOICE_RECOGNITION
            HuaweiScoInputExperiment.MIC -> RecorderProfile.HUAWEI_MIC
            HuaweiScoInputExperiment.DEFAULT -> RecorderProfile.HUAWEI_DEFAULT
        }
    }

    /**
     * Any earlier retry is cancelled first, so at most one is queued. With a list of N
     * experiments, the chain makes at most N-1 source switches.
     */
    private fun scheduleHuaweiScoInputRetryIfNeeded() {
        pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiScoInputRetry = null
        if (!HuaweiCompatibilityHelper.isHuaweiDevice()) {
            return
        }
        val nextIndex = huaweiScoInputExperimentIndex + 1
        if (nextIndex >= HUAWEI_SCO_INPUT_EXPERIMENTS.size) {
            return
        }
        // The chain stops only when both conditions hold: the target Bluetooth mic is an active
        // input and audio data has been confirmed. Either one alone keeps it retrying.
        if (isConfirmedBluetoothMicActive() && huaweiAudioDataConfirmed) {
            Log.i(TAG, "skipHuaweiScoInputRetry reason=bluetooth-mic-confirmed-with-audio")
            return
        }
        // Captured now so the runnable can tell whether speech arrived during its 2500 ms wait.
        val scheduledAt = System.currentTimeMillis()
        val runnable = Runnable {
            if (!running) {
                pendingHuaweiScoInputRetry = null
                return@Runnable
            }
            if (!isBluetoothCommunicationRouteActive()) {
                Log.i(TAG, "skipHuaweiScoInputRetry reason=route-inactive")
                pendingHuaweiScoInputRetry = null
                return@Runnable
            }
            if (lastUserSpeechAtMs >= scheduledAt) {
                Log.i(TAG, "skipHuaweiScoInputRetry reason=user-already-spoke")
                pendingHuaweiScoInputRetry = null
                return@Runnable
            }
            if (isConfirmedBluetoothMicActive() && huaweiAudioDataConfirmed) {
                Log.i(TAG, "skipHuaweiScoInputRetry reason=bluetooth-mic-confirmed-with-audio")
                pendingHuaweiScoInputRetry = null
                return@Runnable
            }
            // The index is advanced before the rebuild so that
            // preferredCommunicationRecorderProfile returns the next experiment's profile. For
            // example, index 0 moves to 1 at 2.5 s, then the rescheduled task moves 1 to 2 at 5 s.
            huaweiScoInputExperimentIndex = nextIndex
            val nextProfile = preferredCommunicationRecorderProfile()
            logZhBluetoothRoute(
                "华为蓝牙麦克风自救重试：切换录音源 profile=${nextProfile.name} source=${nextProfile.audioSource} attempt=${nextIndex + 1}/${HUAWEI_SCO_INPUT_EXPERIMENTS.size}"
            )
            ensureRecorderProfile(nextProfile, resume = true)
            pendingHuaweiScoInputRetry = null
            // The recursive call posts a fresh runnable and stores it in
            // pendingHuaweiRouteReadyRecorderBuild's sibling field pendingHuaweiScoInputRetry, or
            // leaves that field null when the list is used up.
            scheduleHuaweiScoInputRetryIfNeeded()
        }
        pendingHuaweiScoInputRetry = runnable
        mainHandler.postDelayed(runnable, HUAWEI_SCO_INPUT_RETRY_DELAY_MS)
    }

    /**
     * Replaces any queued snapshot. The log then reflects routing 300 ms after the call, not the
     * instant of the build.
     */
    private fun scheduleRecorderRoutingDiagnostic(profile: RecorderProfile, stage: String) {
        pendingRecorderDiagnostic?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            pendingRecorderDiagnostic = null
            logRecorderRoutingSnapshot(stage, profile)
            // Without the HuaweiCompatibilityHelper match, an active confirmed mic alone cancels
            // the retry. With it, audio data must also have been confirmed.
            if (isConfirmedBluetoothMicActive() &&
                (!HuaweiCompatibilityHelper.isHuaweiDevice() || huaweiAudioDataConfirmed)
            ) {
                pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
                pendingHuaweiScoInputRetry = null
                Log.i(TAG, "cancelHuaweiScoInputRetry reason=bluetooth-mic-confirmed-with-audio")
            }
        }
        pendingRecorderDiagnostic = runnable
        mainHandler.postDelayed(runnable, RECORDER_DIAGNOSTIC_DELAY_MS)
    }

    private fun logRecorderRoutingSnapshot(stage: String, profile: RecorderProfile) {
        val now = System.currentTimeMillis()
        // Elapsed time since each timestamp. For example, route ready at 1000 and now 1300 gives
        // 300; an unset timestamp gives -1.
        val sinceRouteReady = if (lastBluetoothRouteReadyAtMs > 0L) now - lastBluetoothRouteReadyAtMs else -1L
        val sinceBuild = if (lastRecorderBuildAtMs > 0L) now - lastRecorderBuildAtMs else -1L
        val recording = audioManager?.let(::describeActiveRecordingConfigs) ?: "no-manager"
        Log.i(
            TAG,
            "recorderRouting stage=$stage profile=${profile.name} source=${profile.audioSource} sinceRouteReadyMs=$sinceRouteReady sinceBuildMs=$sinceBuild routeActive=${isBluetoothCommunicationRouteActive()} audioState=${audioManager?.let { describeAudioRouteState(it) } ?: "no-manager"} activeRecordingConfigs=$recording"
        )
    }

    private fun describeActiveRecordingConfigs(manager: AudioManager): String {
        // getOrElse returns from the whole function, so a throwing query yields "error:" plus the
        // exception's simple class name instead of a list.
        val configs = runCatching { manager.activeRecordingConfigurations }
            .getOrElse { return "error:${it.javaClass.simpleName}" }
        return if (configs.isEmpty()) "empty" else configs.joinToString(prefix = "[", postfix = "]") { config ->
            describeActiveRecordingConfig(config)
        }
    }

    private fun describeActiveRecordingConfig(config: AudioRecordingConfiguration): String {
        val format: AudioFormat = config.clientFormat
        // Formatted as id:type:productName, or none when the configuration has no device.
        val device = config.audioDevice?.let { "${it.id}:${it.type}:${it.productName}" } ?: "none"
        return "session=${config.clientAudioSessionId},source=${config.clientAudioSource},sr=${format.sampleRate},ch=${format.channelCount},fmt=${format.encoding},dev=$device"
    }

    /**
     * Returns true when the build was deferred to the main handler, and false when the recorder
     * was built and onReady called at once. In the deferred path, onReady runs only when a build
     * happens. If the service stops, the route drops or the manager is gone, the chain ends
     * without calling it.
     */
    private fun ensureCommunicationRecorderWhenRouteReady(onReady: () -> Unit, attempt: Int = 1): Boolean {
        pendingHuaweiRouteReadyRecorderBuild?.let { mainHandler.removeCallbacks(it) }
        pendingHuaweiRouteReadyRecorderBuild = null
        val profile = preferredCommunicationRecorderProfile()
        if (shouldDelayRecorderBuildUntilRouteReady() && recorder == null) {
            // Waits for the target Bluetooth input device before building the first recorder;
            // after 8 attempts the recorder is built anyway and the system picks the input.
            val runnable = Runnable {
                pendingHuaweiRouteReadyRecorderBuild = null
                if (!running) {
                    pendingBluetoothRouteCheck = null
                    Log.i(TAG, "skipRouteReadyRecorderBuild reason=service-stopped")
                    return@Runnable
                }
                if (!isBluetoothCommunicationRouteActive()) {
                    pendingBluetoothRouteCheck = null
                    Log.i(TAG, "skipRouteReadyRecorderBuild reason=route-inactive")
                    return@Runnable
                }
                val audioManager = audioManager ?: run {
                    pendingBluetoothRouteCheck = null
                    Log.i(TAG, "skipRouteReadyRecorderBuild reason=no-audio-manager")
                    return@Runnable
                }
                if (!isTargetBluetoothInputDeviceReady(audioManager)) {
                    if (attempt >= BLUETOOTH_INPUT_READY_CHECK_MAX_ATTEMPTS) {
                        pendingBluetoothRouteCheck = null
                        logZhBluetoothRoute(
                            "蓝牙通话输出已就绪，但输入设备仍未稳定到目标蓝牙麦克风，回退创建录音器（系统将自动选择可用输入源） attempt=$attempt/8 state=${describeAudioRouteState(audioManager)}"
                        )
                        emitConversationStatus(
                            "bluetooth_input_not_ready",
                            "蓝牙麦克风尚未就绪，已回退到手机麦克风",
                        )
                        ensureRecorderProfile(profile, resume = true)
                        onReady.invoke()
                        return@Runnable
                    }
                    logZhBluetoothRoute(
                        "蓝牙通话输出已就绪，继续等待目标蓝牙输入设备稳定后再创建首支录音器 attempt=$attempt/8 state=${describeAudioRouteState(audioManager)}"
                    )
                    // The recursive call posts the next attempt and stores its runnable in
                    // pendingHuaweiRouteReadyRecorderBuild.
                    ensureCommunicationRecorderWhenRouteReady(onReady, attempt + 1)
                    return@Runnable
                }
                ensureRecorderProfile(profile, resume = true)
                onReady.invoke()
            }
            pendingHuaweiRouteReadyRecorderBuild = runnable
            logZhBluetoothRoute(
                "华为设备等待蓝牙通话输入稳定后再创建首支录音器 delayMs=${if (attempt == 1) HUAWEI_ROUTE_READY_RECORDER_STABILIZE_DELAY_MS else BLUETOOTH_INPUT_READY_CHECK_RETRY_MS} profile=${profile.name} source=${profile.audioSource} attempt=$attempt/8"
            )
            // The first wait is 500 ms and each later one is 250 ms. So the eighth check, which
            // falls back, runs about 500 + 7 × 250 = 2250 ms after the first call.
            mainHandler.postDelayed(runnable, if (attempt == 1) HUAWEI_ROUTE_READY_RECORDER_STABILIZE_DELAY_MS else BLUETOOTH_INPUT_READY_CHECK_RETRY_MS)
            return true
        }

        ensureRecorderProfile(profile, resume = true)
        onReady.invoke()
        return false
    }

    /**
     * True when any connected input passes isBluetoothCommunicationInputDevice and, if a target
     * name is set, also matches that name.
     */
    private fun isTargetBluetoothInputDeviceReady(manager: AudioManager): Boolean {
        val target = normalizeAudioDeviceName(currentDeviceName)
        return manager.getDevices(AudioManager.GET_DEVICES_INPUTS).any { device ->
            isBluetoothCommunicationInputDevice(device) &&
                (target == null || matchesCurrentTargetDeviceName(device))
        }
    }

    /**
     * Unlike the readiness check, this looks only at inputs used by active recordings and always
     * requires a name match with the current target. A failing query or no active recording counts
     * as not confirmed.
     */
    private fun isConfirmedBluetoothMicActive(): Boolean {
        val manager = audioManager ?: return false
        val configs = runCatching { manager.activeRecordingConfigurations }.getOrElse { return false }
        if (configs.isEmpty()) return false
        return configs.any { config ->
            val device = config.audioDevice ?: return@any false
            isBluetoothCommunicationInputDevice(device) &&
                matchesCurrentTargetDeviceName(device)
        }
    }

    /*
     * Chooses and switches audio output toward a Bluetooth headset or speaker, checks later that
     * playback really landed there, and formats the audio route state for logs. Selection starts in
     * routeAudioToBluetoothMedia. On newer platforms it sets the communication device; otherwise it
     * falls back to the legacy A2DP flag. It then asks resolvePreferredBluetoothPlaybackDevice for the
     * output to give the player. ensurePlayerOutputMode hands that device to the player, and
     * scheduleBluetoothMediaRouteValidation rechecks the route on the main thread after a short delay.
     * Devices are told apart by trimmed, case-insensitive product names and currentDeviceName, never
     * by device ids.
     */

    /**
     * Only SCO and LE audio types count as communication inputs; A2DP and broadcast are excluded,
     * unlike isBluetoothAudioDevice.
     */
    private fun isBluetoothCommunicationInputDevice(device: AudioDeviceInfo?): Boolean {
        return when (device?.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
            else -> false
        }
    }

    private fun shouldDelayRecorderBuildUntilRouteReady(): Boolean {
        return HuaweiCompatibilityHelper.isHuaweiDevice()
    }

    private fun routeAudioToBluetoothMedia(manager: AudioManager): AudioDeviceInfo? {
        // availableCommunicationDevices and setCommunicationDevice exist only from API 31, so
        // older releases go straight to the legacy A2DP check.
        val bluetoothMediaDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices.firstOrNull {
                when (it.type) {
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
                    else -> false
                }
            }
        } else {
            null
        }

        if (bluetoothMediaDevice != null) {
            // The result is false when the platform rejects the device; control then falls through
            // to the legacy check instead of returning.
            val selected = manager.setCommunicationDevice(bluetoothMediaDevice)
            logZhBluetoothRoute("尝试切换蓝牙媒体设备：type=${bluetoothMediaDevice.type} name=${bluetoothMediaDevice.productName} result=$selected")
            if (selected) {
                // After the device is accepted, normal mode is restored and the speakerphone is
                // forced off, so playback does not stay on a call-mode or loudspeaker route.
                manager.mode = AudioManager.MODE_NORMAL
                manager.isSpeakerphoneOn = false
                // Looks for the matching output entry of the chosen device and falls back to the
                // communication entry itself when none matches.
                return resolvePreferredBluetoothPlaybackDevice(
                    manager = manager,
                    preferVoiceRoute = false,
                    communicationDevice = bluetoothMediaDevice
                ) ?: bluetoothMediaDevice
            }
        }

        // Reached on pre-31 releases, when no Bluetooth communication device is listed, or when
        // setCommunicationDevice failed.
        @Suppress("DEPRECATION")
        val bluetoothA2dpOn = manager.isBluetoothA2dpOn
        logZhBluetoothRoute("旧链路蓝牙媒体状态检查：a2dp=$bluetoothA2dpOn sco=${manager.isBluetoothScoOn}")
        if (bluetoothA2dpOn) {
            manager.mode = AudioManager.MODE_NORMAL
            manager.isSpeakerphoneOn = false
            // Can still return null when A2DP is reported on but no Bluetooth output is listed.
            return manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
                when (it.type) {
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
                    else -> false
                }
            }
        }

        return null
    }

    private fun ensurePlayerOutputMode(
        mode: SimplePcmPlayer.OutputMode,
        preferredDevice: AudioDeviceInfo? = null
    ) {
        // Without a player nothing is switched and nothing is logged.
        val activePlayer = player ?: return
        activePlayer.switchOutputMode(mode, preferredDevice)
        val resolvedModeLabel = if (mode == SimplePcmPlayer.OutputMode.MEDIA) "媒体链路" else "通话链路"
        val preferredProductName = preferredDevice?.productName ?: "-"
        val routedDevice = activePlayer.describeCurrentRoutedDevice()
        logZhBluetoothRoute(
            "播放器输出模式已切换为：$resolvedModeLabel preferred=${preferredDevice?.id ?: -1}:${preferredDevice?.type ?: -1}:$preferredProductName routed=$routedDevice"
        )
    }

    private fun resolvePreferredBluetoothPlaybackDevice(
        manager: AudioManager,
        preferVoiceRoute: Boolean,
        communicationDevice: AudioDeviceInfo? = null
    ): AudioDeviceInfo? {
        // Resolution walks these outputs in falling priority and returns the first hit. Example
        // with outputs [speaker, A2DP "Buds", SCO "Buds"] and currentDeviceName "Buds": a media
        // request returns A2DP "Buds" at the name-and-type step, while a voice request returns SCO
        // "Buds" at the any-preferred-Bluetooth step.
        val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        if (outputs.isEmpty()) return null

        // The two sets differ only in whether SCO or A2DP is allowed; both LE audio types are
        // accepted for either route.
        val preferredTypes = if (preferVoiceRoute) {
            setOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER
            )
        } else {
            setOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_BLE_HEADSET
            )
        }

        // First choice is the output entry that names the same hardware as the device just made
        // the communication device.
        if (communicationDevice != null) {
            val exactCommunicationMatch = outputs.firstOrNull {
                isBluetoothAudioDevice(it) && it.type in preferredTypes && isSameAudioDevice(it, communicationDevice)
            }
            if (exactCommunicationMatch != null) {
                return exactCommunicationMatch
            }
        }

        // For voice routes any Bluetooth output of a voice type wins before names are consulted.
        if (preferVoiceRoute) {
            outputs.firstOrNull { isBluetoothAudioDevice(it) && it.type in preferredTypes }?.let { return it }
        }

        outputs.firstOrNull {
            isBluetoothAudioDevice(it) && matchesCurrentTargetDeviceName(it) && it.type in preferredTypes
        }?.let { return it }

        // Accepts a name match even when its type is outside the preferred set, for example an SCO
        // entry on a media request.
        outputs.firstOrNull {
            isBluetoothAudioDevice(it) && matchesCurrentTargetDeviceName(it)
        }?.let { return it }

        // Last resort ignores names entirely; returns null when no output has a preferred type.
        return outputs.firstOrNull { it.type in preferredTypes }
    }

    private fun verifyBluetoothMediaRoute(
        manager: AudioManager,
        targetDevice: AudioDeviceInfo,
        stage: String
    ): Boolean {
        // No player means no route to verify, so the result is false and nothing is logged.
        val activePlayer = player ?: return false
        val playerMatched = activePlayer.isRoutedToPreferredDevice()
        // Below API 31 there is no communication device to compare, so the legacy A2DP flag is
        // logged instead.
        val communicationMatched = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isSameAudioDevice(manager.communicationDevice, targetDevice)
        } else {
            @Suppress("DEPRECATION")
            manager.isBluetoothA2dpOn
        }

        val routedDescription = activePlayer.describeCurrentRoutedDevice()
        val communicationDescription = describeCurrentCommunicationDevice(manager)
        // Only the player's own routing decides the result; communicationMatched appears only in
        // the log line.
        val verified = playerMatched
        logZhBluetoothRoute(
            "蓝牙媒体链路校验 stage=$stage target=${targetDevice.id}:${targetDevice.type}:${targetDevice.productName} playerMatched=$playerMatched communicationMatched=$communicationMatched routed=$routedDescription comm=$communicationDescription verified=$verified"
        )
        return verified
    }

    private fun scheduleBluetoothMediaRouteValidation(targetDevice: AudioDeviceInfo) {
        // Cancels a check still queued for an earlier target, so only the most recent switch is
        // validated.
        pendingBluetoothMediaRouteCheck?.let(mainHandler::removeCallbacks)
        val runnable = Runnable {
            // With no audio manager the check ends without emitting any status.
            val manager = audioManager ?: run {
                pendingBluetoothMediaRouteCheck = null
                return@Runnable
            }
            if (verifyBluetoothMediaRoute(manager, targetDevice, "delayed")) {
                updateNotification("已切换到蓝牙媒体链路")
                emitConversationStatus("bluetooth_media_route_ready", "已切换到蓝牙媒体链路")
                logZhBluetoothRoute(
                    "蓝牙媒体链路延迟校验成功，当前设备=${describeCurrentCommunicationDevice(manager)} 播放器路由=${player?.describeCurrentRoutedDevice() ?: "none"}"
                )
            } else {
                emitConversationStatus("bluetooth_route_failed", "蓝牙媒体链路不可用")
                logZhBluetoothRoute(
                    "蓝牙媒体链路延迟校验失败：target=${targetDevice.id}:${targetDevice.type}:${targetDevice.productName} comm=${describeCurrentCommunicationDevice(manager)} player=${player?.describeCurrentRoutedDevice() ?: "none"}"
                )
            }
            // Cleared after either outcome so later schedules see no pending check.
            pendingBluetoothMediaRouteCheck = null
        }
        pendingBluetoothMediaRouteCheck = runnable
        // The 350 ms delay gives the platform time to apply the route before the player's routing
        // is read.
        mainHandler.postDelayed(runnable, 350L)
    }

    /**
     * Ids are ignored, so the SCO and A2DP entries of one headset count as the same device.
     * Example: SCO "Buds" and A2DP "buds " normalize to equal names and are both Bluetooth, so the
     * result is true.
     */
    private fun isSameAudioDevice(left: AudioDeviceInfo?, right: AudioDeviceInfo?): Boolean {
        if (left == null || right == null) return false

        val leftName = normalizeAudioDeviceName(left.productName)
        val rightName = normalizeAudioDeviceName(right.productName)
        if (leftName == null || rightName == null || !leftName.equals(rightName, ignoreCase = true)) {
            return false
        }

        // Equal names alone are not enough; one side must carry the target name or both must be
        // Bluetooth types.
        return matchesCurrentTargetDeviceName(left)
            || matchesCurrentTargetDeviceName(right)
            || (isBluetoothAudioDevice(left) && isBluetoothAudioDevice(right))
    }

    private fun normalizeAudioDeviceName(value: CharSequence?): String? {
        // Trims whitespace and turns blank names into null, so an empty product name never matches
        // anything.
        return value?.toString()?.trim()?.ifBlank { null }
    }

    private fun matchesCurrentTargetDeviceName(device: AudioDeviceInfo?): Boolean {
        val targetName = normalizeAudioDeviceName(currentDeviceName) ?: return false
        val candidateName = normalizeAudioDeviceName(device?.productName) ?: return false
        return candidateName.equals(targetName, ignoreCase = true)
    }

    /**
     * Broader than the communication-input check: it also accepts A2DP and LE broadcast.
     */
    private fun isBluetoothAudioDevice(device: AudioDeviceInfo?): Boolean {
        return when (device?.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> true
            else -> false
        }
    }

    private fun describeAvailableCommunicationDevices(manager: AudioManager): String {
        // Below API 31 only the legacy A2DP and SCO flags can be reported.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices.joinToString { "${it.type}:${it.productName}" }
        } else {
            @Suppress("DEPRECATION")
            "legacy-a2dp=${manager.isBluetoothA2dpOn}, legacy-sco=${manager.isBluetoothScoOn}"
        }
    }

    private fun describeCurrentCommunicationDevice(manager: AudioManager): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Prints "none" when no communication device is set.
            manager.communicationDevice?.let { "${it.type}:${it.productName}" } ?: "none"
        } else {
            @Suppress("DEPRECATION")
            "legacy-a2dp=${manager.isBluetoothA2dpOn}, legacy-sco=${manager.isBluetoothScoOn}"
        }
    }

    private fun describeAudioRouteState(manager: AudioManager): String {
        // Unknown mode values are printed as their raw number.
        val modeLabel = when (manager.mode) {
            AudioManager.MODE_NORMAL -> "NORMAL"
            AudioManager.MODE_RINGTONE -> "RINGTONE"
            AudioManager.MODE_IN_CALL -> "IN_CALL"
            AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
            AudioManager.MODE_CALL_SCREENING -> "CALL_SCREENING"
            AudioManager.MODE_CALL_REDIRECT -> "CALL_REDIRECT"
            else -> manager.mode.toString()
        }
        // Each device is listed as id:type:productName so entries can be matched against the other
        // route logs.
        val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).joinToString { "${it.id}:${it.type}:${it.productName}" }
        val inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).joinToString { "${it.id}:${it.type}:${it.productName}" }
        return "mode=$modeLabel speaker=${manager.isSpeakerphoneOn} a2dp=${manager.isBluetoothA2dpOn} sco=${manager.isBluetoothScoOn} comm=${describeCurrentCommunicationDevice(manager)} availableComm=${describeAvailableCommunicationDevices(manager)} outputs=[$outputs] inputs=[$inputs]"
    }

    private fun logZhBluetoothRoute(message: String) {
        // The shared tag and "[route-cn]" prefix let every routing line here be filtered out of
        // the log together.
        Log.i(TAG, "[route-cn] $message")
    }

    /*
     * Builds the session parameters for a voice conversation and keeps this Android service in the
     * foreground while it runs. Request building reads the current character fields when it is called.
     * The prompt goes through JSON parsing, language normalization, a language instruction and a
     * localized role preamble, and becomes the bizParams prompt map. The user id is a hash tied to
     * both the device or saved user and the character. ensureForegroundStarted must run before
     * ensureMicrophoneForegroundType, because both rely on the foregroundStarted and
     * microphoneForegroundTypeGranted flags.
     */

    /**
     * Every field is read at call time, so a character change only takes effect in parameters
     * built after that change.
     */
    private fun buildRequestParams(): MultiModalRequestParam {
        val stableDeviceId = getStableDeviceId()
        val tongyiUserId = buildTongyiMemoryUserId(stableDeviceId)

        // ASR post-processing: replace "1对1" with "一对一"
        val replaceWord = MultiModalRequestParam.UpStream.ReplaceWord().apply {
            target = "一对一"
            source = "1对1"
            matchMode = "partial"
        }

        // Reads the fields into locals once, so the prompt map is built from one consistent set of
        // values.
        val basePrompt = currentCharacterPrompt
        val characterName = currentCharacterName
        val characterLanguage = currentCharacterLanguage

        val userPromptParams: Map<String, String> = buildUserPromptParams(
            basePrompt = basePrompt,
            characterName = characterName,
            characterLanguage = characterLanguage
        )
        Log.d(TAG, "buildRequestParams userPromptParams=$userPromptParams tongyiUserId=$tongyiUserId upstreamPcmSampleRate=$INPUT_SAMPLE_RATE downstreamTtsSampleRate=$DOWNSTREAM_PCM_SAMPLE_RATE")

        val bizParams = MultiModalRequestParam.BizParams.builder()
            .userPromptParams(userPromptParams)
            .build()

        val downStreamBuilder = MultiModalRequestParam.DownStream.builder()
            .sampleRate(DOWNSTREAM_PCM_SAMPLE_RATE)
        val rawVoice = currentCharacterVoice.trim()
        val adaptedVoice = when {
            // Only known voice formats are sent; anything else leaves downstream.voice unset.
            REQUIRED_CONVERSATION_VOICE_PREFIXES.any { rawVoice.startsWith(it) } -> rawVoice
            // For example, "cosyvoice-v3-flash-a" or "voice_a" passes unchanged, "longabc_v3"
            // matches the pattern, and "longabc_v2" or an empty string gives null.
            rawVoice.startsWith("voice_") || rawVoice.matches(Regex("^long[a-z0-9_]+_v3$", RegexOption.IGNORE_CASE)) -> rawVoice
            else -> null
        }

        if (!adaptedVoice.isNullOrEmpty()) {
            downStreamBuilder.voice(adaptedVoice)
        } else {
            Log.d(TAG, "buildRequestParams omit downstream.voice rawVoice=$rawVoice reason=unsupported-or-empty")
        }

        // The same stableDeviceId is sent as the device uuid and can also be the namespace of the
        // hashed user id.
        return MultiModalRequestParam.builder()
            .clientInfo(
                MultiModalRequestParam.ClientInfo.builder()
                    .device(MultiModalRequestParam.ClientInfo.Device.builder()
                        .uuid(stableDeviceId)
                        .build())
                    .userId(tongyiUserId)
                    .build()
            )
            .upStream(
                MultiModalRequestParam.UpStream.builder()
                    .mode(currentDialogMode.value)
                    .type("AudioAndVideo")
                    .asrPostProcessing(listOf(replaceWord))
                    .build()
            )
            .downStream(downStreamBuilder.build())
            .bizParams(bizParams)
            .build()
    }

    /**
     * Hashes "namespace:characterId" with SHA-256 and keeps the first 32 hex digits, giving "u_"
     * plus 32 characters. The same user and character always map to the same id, and each
     * character gets its own id. A saved session user id takes priority over the device id.
     */
    private fun buildTongyiMemoryUserId(stableDeviceId: String): String {
        val savedUserId = TongyiSessionStore.current()?.userId.orEmpty().trim()
        val characterId = currentCharacterId.ifBlank { DEFAULT_CHARACTER_ID }
        val namespace = if (savedUserId.isNotBlank()) savedUserId else stableDeviceId
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$namespace:$characterId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            .take(32)
        return "u_$digest"
    }

    /**
     * A JSON object prompt becomes its keys with non-blank optString values. For example,
     * {"avatar":"x","style":""} gives {avatar=x}. A blank prompt gives an empty map. Plain text,
     * invalid JSON, or an object with only blank values gives the whole text under "prompt".
     */
    private fun parsePromptParams(prompt: String): Map<String, String> {
        if (prompt.isBlank()) {
            return emptyMap()
        }

        // The JSONObject constructor throws on text that is not a JSON object, and getOrElse
        // catches that.
        return runCatching {
            val json = JSONObject(prompt)
            buildMap {
                json.keys().forEach { key ->
                    val value = json.optString(key)
                    if (value.isNotBlank()) {
                        put(key, value)
                    }
                }
            }.ifEmpty {
                mapOf("prompt" to prompt)
            }
        }.getOrElse {
            mapOf("prompt" to prompt)
        }
    }

    private fun buildUserPromptParams(
        basePrompt: String,
        characterName: String,
        characterLanguage: String,
    ): Map<String, String> {
        // Parsed keys go in first, and the entries below overwrite or extend them while keeping
        // insertion order.
        val params = LinkedHashMap<String, String>()
        params.putAll(parsePromptParams(basePrompt))

        val normalizedLanguage = normalizeLanguageTag(characterLanguage)
        val languageInstruction = buildLanguageInstruction(normalizedLanguage)
        val existingStyle = params["style"]?.trim().orEmpty()
        // The role text is chosen in this order: avatar, then prompt, then the whole trimmed
        // basePrompt. So a JSON prompt with neither key uses its raw JSON text as the role.
        val rawRoleSetting =
            params["avatar"]?.trim().takeIf { !it.isNullOrEmpty() }
                ?: params["prompt"]?.trim().takeIf { !it.isNullOrEmpty() }
                ?: basePrompt.trim()
        val localizedRoleSetting =
            buildLocalizedRoleSetting(
                roleSetting = rawRoleSetting,
                characterName = characterName,
                normalizedLanguage = normalizedLanguage,
            )

        // avatar and prompt both get the same localized text. When the role text is blank, the
        // parsed values are left as they were.
        if (localizedRoleSetting.isNotBlank()) {
            params["avatar"] = localizedRoleSetting
            params["prompt"] = localizedRoleSetting
        }

        // The language instruction goes before any existing style. distinct drops a duplicate when
        // both are the same text. For example, zh-CN with style "简洁" gives the instruction, a
        // blank line, then "简洁".
        val style =
            listOf(languageInstruction, existingStyle)
                .distinct()
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
        if (style.isNotBlank()) {
            params["style"] = style
        }

        val trimmedCharacterName = characterName.trim()
        if (trimmedCharacterName.isNotBlank()) {
            params["name"] = trimmedCharacterName
        }
        // A recognized language is stored as its tag, and an unrecognized one as its trimmed
        // original text.
        if (normalizedLanguage.isNotBlank()) {
            params["language"] = normalizedLanguage
        }
        return params
    }

    /**
     * The first matching branch wins. For example, "中文" gives zh-CN, "English (US)" gives en-US,
     * and "fr" is returned as "fr". An empty string gives "", so no language key is added.
     */
    private fun normalizeLanguageTag(characterLanguage: String): String {
        val trimmed = characterLanguage.trim()
        if (trimmed.isEmpty()) return ""

        val lower = trimmed.lowercase(Locale.ROOT)
        return when {
            lower == "zh" || lower == "zh-cn" || trimmed.contains("中文") -> "zh-CN"
            lower == "en" || lower == "en-us" || lower.contains("english") -> "en-US"
            lower == "ja" || lower == "ja-jp" || trimmed.contains("日本") -> "ja-JP"
            lower == "vi" || lower == "vi-vn" || trimmed.contains("越南") || lower.contains("tiếng việt") || lower.contains("tieng viet") -> "vi-VN"
            else -> trimmed
        }
    }

    /**
     * Only the four normalized tags produce an instruction; any other tag gives "", which the
     * style join then drops.
     */
    private fun buildLanguageInstruction(normalizedLanguage: String): String {
        return when (normalizedLanguage) {
            "vi-VN" -> "重要：默认始终使用越南语回复，不要默认改用中文。只有当用户明确要求切换到其他语言时，才改用其他语言。"
            "zh-CN" -> "重要：默认始终使用中文回复。只有当用户明确要求切换到其他语言时，才改用其他语言。"
            "en-US" -> "Important: always reply in English by default. Do not reply in Chinese unless the user explicitly asks to switch languages."
            "ja-JP" -> "重要：常に日本語で返信してください。ユーザーが明示的に他の言語を要求しない限り、中国語に切り替えないでください。"
            else -> ""
        }
    }

    /**
     * zh-CN and unknown tags get no preamble, so the trimmed role text is returned unchanged. A
     * blank role returns "" before any preamble is built. A blank name becomes "the assistant"
     * inside the preamble.
     */
    private fun buildLocalizedRoleSetting(
        roleSetting: String,
        characterName: String,
        normalizedLanguage: String,
    ): String {
        val trimmedRoleSetting = roleSetting.trim()
        if (trimmedRoleSetting.isBlank()) return trimmedRoleSetting

        val trimmedCharacterName = characterName.trim().ifBlank { "the assistant" }
        val languagePreamble = when (normalizedLanguage) {
            "zh-CN" -> ""
            "vi-VN" -> "Day la thiet lap vai tro cua $trimmedCharacterName. Mac dinh hay luon tra loi bang tieng Viet, tr\u1eeb khi nguoi dung yeu cau doi ngon ngu mot cach ro rang."
            "ja-JP" -> "$trimmedCharacterName の役割設定です。ユーザーが明示的に他の言語を求めない限り、必ず日本語で返答してください。"
            "en-US" -> "Role profile for $trimmedCharacterName. Keep all replies in English unless the user explicitly asks to switch languages."
            else -> ""
        }

        return listOf(languagePreamble, trimmedRoleSetting)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Tongyi Conversation",
                NotificationManager.IMPORTANCE_LOW,
            )
        )
    }

    /**
     * On API 29 and later, this records whether the microphone type was granted. Below that,
     * startForeground takes no type and the flag stays false until ensureMicrophoneForegroundType
     * sets it.
     */
    private fun ensureForegroundStarted(content: String) {
        if (foregroundStarted) {
            updateNotification(content)
            return
        }
        val notification = buildNotification(content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            microphoneForegroundTypeGranted = tryStartForegroundWithMicrophone(notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foregroundStarted = true
    }

    /**
     * Try to start the FGS with the microphone foreground service type.
     * If that throws a SecurityException, fall back to mediaPlayback only and
     * return false.
     */
    private fun tryStartForegroundWithMicrophone(notification: Notification): Boolean {
        return try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
            // true means the microphone type is active and recording can continue in the
            // background.
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot start FGS with microphone type (app may be in background), falling back to mediaPlayback only")
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
            false
        }
    }

    /**
     * Retry adding the microphone FGS type when the service is already in the
     * foreground without it.
     */
    private fun ensureMicrophoneForegroundType() {
        // Does nothing before the first start or once the type has been granted. Below API 29
        // there are no service types, so the flag is simply set to true.
        if (!foregroundStarted || microphoneForegroundTypeGranted) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            microphoneForegroundTypeGranted = true
            return
        }
        // Calling startForeground again with the same id changes the service type in place, and
        // this call also replaces the notification text with the fixed microphone message.
        microphoneForegroundTypeGranted = tryStartForegroundWithMicrophone(
            buildNotification("正在使用麦克风")
        )
        if (microphoneForegroundTypeGranted) {
            Log.i(TAG, "FGS microphone type upgraded successfully")
        }
    }

    /**
     * Reusing NOTIFICATION_ID updates the foreground notification in place.
     */
    private fun updateNotification(content: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(content))
    }

    private fun emitConversationStatus(
        code: String,
        label: String,
        rawState: String? = null,
        transcript: String? = null,
        transcriptRole: String? = null,
    ) {
        // Optional fields default to null, so status-only events send no transcript.
        ConversationStatusEventBridge.emit(code, label, rawState, transcript, transcriptRole)
    }

    /**
     * Matches substrings of the enum name, and the first branch wins. For example, a name such as
     * RESPONDING gets the replying label. A name that matches nothing is shown as the prefix plus
     * the raw name.
     */
    private fun mapDialogStateToLabel(state: ConvConstants.DialogState): String {
        val name = state.name
        val upper = name.uppercase(Locale.ROOT)
        return when {
            upper.contains("LISTEN") || upper.contains("RECOGN") -> "正在听你说"
            upper.contains("THINK") || upper.contains("PROCESS") || upper.contains("UNDERSTAND") -> "正在理解中"
            upper.contains("RESPOND") || upper.contains("SPEAK") || upper.contains("PLAY") || upper.contains("TTS") -> "正在回复中"
            upper.contains("READY") || upper.contains("IDLE") -> "等待说话"
            else -> "当前状态: $name"
        }
    }

    /*
     * Runs as an Android service that turns conversation events into final user and assistant
     * transcripts, reports each as a status update and appends it to a per-character stored chat
     * history. Each event's JSON response is parsed into text plus a finished flag, and only finished,
     * non-blank, non-repeated text is passed on. A companion reference exposes the service to other
     * code. User speech also cancels a retry runnable posted on the main-thread handler.
     */

    private fun buildNotification(content: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("QIQI Voice")
            .setContentText(content)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * ANDROID_ID is used when present; otherwise a dash-free random UUID is returned, which
     * differs on every call.
     */
    private fun getStableDeviceId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString().replace("-", "")
    }

    private fun captureConversationMessage(event: ConvEvent, isUser: Boolean) {
        val detail = parseTextDetail(event.response) ?: return
        val text = detail.text.trim()
        // Partial results with finished false are skipped, so only completed utterances are
        // reported and stored.
        if (text.isBlank() || !detail.finished) return
        val role = if (isUser) "user" else "assistant"
        // Skip a repeat of the last captured message
        if (lastCapturedRole == role && lastCapturedText == text) return
        lastCapturedRole = role
        lastCapturedText = text
        if (isUser) {
            lastUserSpeechAtMs = System.currentTimeMillis()
            // Any retry still queued on the main handler is removed once user speech arrives, and
            // the field is cleared so it is not removed twice.
            pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
            pendingHuaweiScoInputRetry = null
        }
        Log.d(TAG, "captureConversationMessage role=$role len=${text.length} text=${text.take(120)}")
        emitConversationStatus(
            code = if (isUser) "user_transcript" else "assistant_transcript",
            label = if (isUser) "正在听你说" else "正在回复中",
            transcript = text,
            transcriptRole = role
        )
        val userId = TongyiSessionStore.current()?.userId.orEmpty()
        // A blank character id falls back to the fixed default key.
        val characterId = currentCharacterId.takeIf { it.isNotBlank() } ?: DEFAULT_CHARACTER_ID
        // The whole history is loaded and the new message appended, then the full list is saved
        // back, so each call reads, modifies and writes the history.
        val current = historyRepository.loadRoleHistory(userId, characterId)
        val updated = current.messages + StoredChatMessage(
            id = "${event.roundId ?: ""}-${System.currentTimeMillis()}-${if (isUser) "u" else "a"}",
            isUser = isUser,
            text = text,
            createdAtMs = System.currentTimeMillis()
        )
        historyRepository.saveRoleHistory(userId, characterId, updated)
    }

    private fun parseTextDetail(raw: String?): ParsedTextDetail? {
        if (raw.isNullOrBlank()) return null
        return try {
            val output = JSONObject(raw).optJSONObject("payload")?.optJSONObject("output") ?: return null
            val text = output.optString("text", "")
            // A missing finished field counts as true, so such a response is treated as final.
            if (text.isBlank()) null else ParsedTextDetail(text, output.optBoolean("finished", true))
        } catch (_: Exception) {
            null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private data class ParsedTextDetail(val text: String, val finished: Boolean)

    private data class Pcm16Stats(
        val samples: Int,
        val rms: Int,
        val peak: Int,
        val zeroPercent: Int,
        val nearSilent: Boolean
    )

    private data class ErrorClassification(
        val code: String,
        val label: String,
        val shouldReconnect: Boolean = false
    )
}
