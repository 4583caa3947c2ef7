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
package com.garderex.qiqi_flutter.voice

import android.app.Service
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velriria.multimodal_dialog.record.TYAudioRecorder

// Route-error cleanup, choice of the recorder profile, Huawei SCO input retries, and diagnostics
// of Bluetooth recording.
class TongyiConversationService : Service() {

    /**
     * Null until a profile is built. The route-ready wait is taken only while this is still null,
     * so later builds go straight to ensureRecorderProfile.
     */
    private var recorder: TYAudioRecorder? = null

    /**
     * A null manager counts as no route: error emission is skipped, diagnostics print no-manager
     * and the Bluetooth mic is reported inactive.
     */
    private var audioManager: AudioManager? = null

    /**
     * Deferred runnables check this when they fire, so a task that outlives the session exits
     * without touching the recorder.
     */
    private var running = false

    /**
     * All scheduled checks run on the main looper, so the fields they read and write are touched
     * from a single thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each pending field holds the one queued runnable of its kind. Scheduling code removes the
     * old one first, so at most one of each kind is waiting.
     */
    private var pendingBluetoothRouteCheck: Runnable? = null
    private var pendingBluetoothMediaRouteCheck: Runnable? = null
    private var pendingRecorderDiagnostic: Runnable? = null
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private var pendingHuaweiRouteReadyRecorderBuild: Runnable? = null

    private val tag = "TongyiConversationSvc"

    /**
     * Matched against input devices by name. When it normalizes to null,
     * isTargetBluetoothInputDeviceReady accepts any Bluetooth communication input.
     */
    private var currentDeviceName: String? = null

    /**
     * Zero means never set; the routing snapshot then reports -1 instead of an elapsed time.
     */
    private var lastBluetoothRouteReadyAtMs: Long = 0L
    private var lastRecorderBuildAtMs: Long = 0L
    /**
     * A retry scheduled at time T is dropped if this is at or after T, so speech heard during the
     * wait keeps the current source.
     */
    private var lastUserSpeechAtMs: Long = 0L
    private var huaweiAudioDataConfirmed = false
    /**
     * Index into HUAWEI_SCO_INPUT_EXPERIMENTS. Only the retry runnable advances it, and only while
     * the next index is inside the list, so the lookup in preferredCommunicationRecorderProfile
     * stays in bounds.
     */
    private var huaweiScoInputExperimentIndex = 0

    /**
     * Audio source and internal AEC setting used when building the recorder.
     */
    private enum class RecorderProfile(val audioSource: Int, val useInternalAec: Boolean) {
        COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, useInternalAec = true),
        HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, useInternalAec = false),
        HUAWEI_MIC(MediaRecorder.AudioSource.MIC, useInternalAec = false),
        HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, useInternalAec = false),
        /**
         * Carries the same source and AEC values as HUAWEI_VOICE_RECOGNITION; only the name
         * differs.
         */
        MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, useInternalAec = false)
    }

    /**
     * HUAWEI_SCO_INPUT_EXPERIMENTS puts these values in order. Each one maps to a RecorderProfile,
     * and VOICE_COMMUNICATION reuses COMMUNICATION with its internal AEC.
     */
    private enum class HuaweiScoInputExperiment {
        VOICE_COMMUNICATION,
        VOICE_RECOGNITION,
        MIC,
        DEFAULT
    }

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
            Log.i(tag, "skipHuaweiScoInputRetry reason=bluetooth-mic-confirmed-with-audio")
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
                Log.i(tag, "skipHuaweiScoInputRetry reason=route-inactive")
                pendingHuaweiScoInputRetry = null
                return@Runnable
            }
            if (lastUserSpeechAtMs >= scheduledAt) {
                Log.i(tag, "skipHuaweiScoInputRetry reason=user-already-spoke")
                pendingHuaweiScoInputRetry = null
                return@Runnable
            }
            if (isConfirmedBluetoothMicActive() && huaweiAudioDataConfirmed) {
                Log.i(tag, "skipHuaweiScoInputRetry reason=bluetooth-mic-confirmed-with-audio")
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
        mainHandler.postDelayed(runnable, 2500L)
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
                Log.i(tag, "cancelHuaweiScoInputRetry reason=bluetooth-mic-confirmed-with-audio")
            }
        }
        pendingRecorderDiagnostic = runnable
        mainHandler.postDelayed(runnable, 300L)
    }

    private fun logRecorderRoutingSnapshot(stage: String, profile: RecorderProfile) {
        val now = System.currentTimeMillis()
        // Elapsed time since each timestamp. For example, route ready at 1000 and now 1300 gives
        // 300; an unset timestamp gives -1.
        val sinceRouteReady = if (lastBluetoothRouteReadyAtMs > 0L) now - lastBluetoothRouteReadyAtMs else -1L
        val sinceBuild = if (lastRecorderBuildAtMs > 0L) now - lastRecorderBuildAtMs else -1L
        val recording = audioManager?.let(::describeActiveRecordingConfigs) ?: "no-manager"
        Log.i(
            tag,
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
                    Log.i(tag, "skipRouteReadyRecorderBuild reason=service-stopped")
                    return@Runnable
                }
                if (!isBluetoothCommunicationRouteActive()) {
                    pendingBluetoothRouteCheck = null
                    Log.i(tag, "skipRouteReadyRecorderBuild reason=route-inactive")
                    return@Runnable
                }
                val audioManager = audioManager ?: run {
                    pendingBluetoothRouteCheck = null
                    Log.i(tag, "skipRouteReadyRecorderBuild reason=no-audio-manager")
                    return@Runnable
                }
                if (!isTargetBluetoothInputDeviceReady(audioManager)) {
                    if (attempt >= 8) {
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
                "华为设备等待蓝牙通话输入稳定后再创建首支录音器 delayMs=${if (attempt == 1) 500L else 250L} profile=${profile.name} source=${profile.audioSource} attempt=$attempt/8"
            )
            // The first wait is 500 ms and each later one is 250 ms. So the eighth check, which
            // falls back, runs about 500 + 7 × 250 = 2250 ms after the first call.
            mainHandler.postDelayed(runnable, if (attempt == 1) 500L else 250L)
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

    companion object {
        @Volatile
        private var instance: TongyiConversationService? = null
        fun getInstance(): TongyiConversationService? = instance
    }
}
