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

import android.app.Service
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.MultiModalDialog
import com.velriria.multimodal_dialog.record.TYAudioRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayDeque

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
        private const val NOTIFICATION_ID = 22001
        private const val DEFAULT_CHARACTER_ID = "char_rec_default"
        /**
         * Integer math multiplies before dividing, so 16000 samples a second at 2 bytes a sample
         * over 240 ms gives exactly 7680 bytes.
         */
        private const val LOCAL_BARGE_IN_PCM_BYTES = 16000 * 2 * 240 / 1000
        private const val LOCAL_BARGE_IN_CHUNKS = 4
        private const val LOCAL_BARGE_IN_MIN_DURATION_MS = 500L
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
         * java.util.ArrayDeque grows without limit, so any cap on micPrerollQueue holds only if
         * code removes old chunks.
         */
        private const val MIC_PREROLL_CHUNKS = 4
        /**
         * At the same 16000 samples a second and 2 bytes a sample, 15 seconds gives 480000 bytes.
         */
        private const val BLE_DEBUG_WAV_MAX_BYTES = 16000 * 2 * 15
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
         * The reconnect delay is meant to stay between the 2000 ms base and the 30000 ms cap, for
         * at most 10 attempts counted in reconnectAttempts.
         */
        private const val HEARTBEAT_MS = 15_000L
        private const val MAX_RECONNECT_ATTEMPTS = 10
        private const val BASE_RECONNECT_DELAY_MS = 2000L
        private const val MAX_RECONNECT_DELAY_MS = 30_000L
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

        @Volatile
        var instance: TongyiConversationService? = null
            private set

    }

    /**
     * Each of these engines stays null until it is built, so every use must handle null.
     */
    private var dialog: MultiModalDialog? = null
    private var recorder: TYAudioRecorder? = null
    private var player: SimplePcmPlayer? = null
    private var deviceOpusDecoder: NativeOpusDecoder? = null
    private var opusDebugRecorder: OpusBleDebugRecorder? = null
    private var bleWavDebugRecorder: BleWavDebugRecorder? = null
    private var bleDebugWavFile: File? = null
    /**
     * lazy delays building the repository until first access, when the Service's Context is
     * attached; Kotlin's default lazy is synchronized.
     */
    private val historyRepository by lazy { ConversationHistoryRepository(this) }
    /**
     * Posted tasks run on the main thread, so the fields they touch are read and written on one
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reading a lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var heartbeatTask: Runnable
    private var running = false
    private lateinit var audioManager: AudioManager
    private lateinit var focusChangeListener: AudioManager.OnAudioFocusChangeListener
    private var reconnectAttempts = 0
    private var reconnecting = false
    private var currentDeviceId: String? = null
    private var currentDeviceName: String? = null
    private var currentCharacterId: String? = null
    private var currentCharacterName: String? = null
    private var currentCharacterLanguage: String? = null
    private var currentCharacterVoice: String? = null
    private var currentCharacterPrompt: String? = null
    private var currentAudioRouteMode: String? = null
    private var taskId: String? = null
    private var currentDialogMode: Constant.DialogMode? = null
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
    private var deviceRecordingInputActive = false
    private var microphoneForegroundTypeGranted = false
    private var foregroundStarted = false
    private var bluetoothPlaybackBargeInUsedForCurrentResponse = false
    private var lastBluetoothRouteReadyAtMs = 0L
    private var lastDeviceRecordingAtMs = 0L
    private var lastRecorderBuildAtMs = 0L
    private var lastUserSpeechAtMs = 0L
    /**
     * These counters are compared against the silent-diagnostic thresholds in the companion.
     */
    private var huaweiConsecutiveSilentDiagnostics = 0
    private var scoConsecutiveSilentDiagnostics = 0
    private var huaweiAudioDataConfirmed = false
    private var huaweiScoInputExperimentIndex = 0
    private var scoSilentRecoveryInProgress = false
    private var scoSilentRecoveryAttempts = 0
    private var lastCapturedText: String? = null
    private var lastCapturedRole: String? = null
    private var pendingDeviceRecordingChunks = 0
    private var pendingDeviceRecordingPcmBytes = 0
    private var pendingDeviceSilentChunks = 0
    /**
     * A Long keeps the byte total from overflowing, which an Int would do past about 2.1 GB.
     */
    private var synthesizedAudioBytes: Long = 0L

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
     * Each profile pairs a MediaRecorder.AudioSource with an AEC flag. Only COMMUNICATION turns on
     * internal AEC. HUAWEI_VOICE_RECOGNITION and MEDIA_FALLBACK share the same source, but they
     * are separate profiles.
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

    // Recent mic chunks held back as pre-roll.
    private val micPrerollQueue = ArrayDeque<ByteArray>()

    // BLE debug WAV only captures a short diagnostic window.
    private var bleDebugWavBuffer: java.io.ByteArrayOutputStream? = null

    /**
     * The File constructor only builds a path under cacheDir and does not create the directory.
     * lazy delays reading cacheDir until first use.
     */
    private val bleDebugWavDir by lazy { File(cacheDir, "bluetooth_debug_audio") }
}
