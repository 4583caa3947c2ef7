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
package com.garderex.qiqi_flutter.voice

import android.app.Service
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velriria.multimodal_dialog.MultiModalDialog

class TongyiConversationService : Service() {
    companion object {
        private const val TAG = "TongyiConversationSvc"
        /**
         * Upper bound on the preroll deque: with 4, adding a fifth chunk evicts the oldest, so at
         * most four chunks are ever replayed.
         */
        private const val MIC_PREROLL_CHUNKS = 4
        @Volatile
        private var instance: TongyiConversationService? = null
        fun getInstance(): TongyiConversationService? = instance
    }
    /**
     * While this is null, configureAudioRoute does nothing and isBluetoothCommunicationRouteActive
     * returns false.
     */
    private var audioManager: AudioManager? = null
    private var currentDeviceName: String = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each pending Runnable is kept so it can later be removed from mainHandler; a branch nulls
     * the field right after removing it, so a later removal is a no-op.
     */
    private var pendingBluetoothRouteCheck: Runnable? = null
    private var pendingBluetoothMediaRouteCheck: Runnable? = null
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private var pendingRecorderDiagnostic: Runnable? = null
    /**
     * Compared by exact string in configureAudioRoute; any value other than the four named modes
     * takes the final, generic Bluetooth communication branch.
     */
    private var currentAudioRouteMode: String = "phone_mic_only"
    /**
     * Set directly in the delayed-build branches, so it can name a profile whose recorder has not
     * been built yet.
     */
    private var currentRecorderProfile: RecorderProfile? = null
    /**
     * Both values are reset to their initial state each time the android_huawei_ble_opus branch
     * runs.
     */
    private var huaweiAudioDataConfirmed = false
    private var huaweiConsecutiveSilentDiagnostics = 0
    private val micPrerollQueue = java.util.ArrayDeque<ByteArray>()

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

}
