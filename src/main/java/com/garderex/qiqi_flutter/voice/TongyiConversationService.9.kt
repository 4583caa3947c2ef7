/*
 * Manages audio routing for a running voice conversation in an Android Service, moving between a
 * Bluetooth SCO call link and plain Bluetooth media output. Every delayed step is posted to one
 * main-looper Handler. Each step is kept in a pending Runnable field so a newer step can cancel it
 * before rescheduling. After an SCO start, the code polls until the communication route is active,
 * then builds the recorder and emits a route-ready status. If polling runs out, it drops to media
 * routing with a recorder profile that does not need SCO, while silence counters drive a separate
 * SCO restart recovery and a phone-microphone fallback.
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

class TongyiConversationService : Service() {


    /**
     * Pairs a MediaRecorder audio source with whether the recorder relies on built-in echo
     * cancellation. Only COMMUNICATION turns it on, and MEDIA_FALLBACK is the profile both
     * fallback paths switch to.
     */
    private enum class RecorderProfile(
        val audioSource: Int,
        val useInternalAec: Boolean
    ) {
        COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, true),
        HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
        HUAWEI_MIC(MediaRecorder.AudioSource.MIC, false),
        HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, false),
        MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, false)
    }

    /**
     * When null, the media fallback returns false, SCO recovery aborts and the phone-microphone
     * fallback does nothing.
     */
    private var audioManager: AudioManager? = null
    // 记录当前会话是否已拿到过真实非零音频。
    private var huaweiAudioDataConfirmed: Boolean = false
    /**
     * Logged as the silent count that triggered the phone-microphone fallback, and reset to zero
     * once that fallback completes.
     */
    private var huaweiConsecutiveSilentDiagnostics: Int = 0

    // 上次发出 "bluetooth_route_ready" 状态时的毫秒时间戳。
    private var lastBluetoothRouteReadyAtMs: Long = 0L
    /**
     * Null until a player exists; route summaries then log "none".
     */
    private var player: SimplePcmPlayer? = null
    /**
     * All delayed steps below are posted here, so their runnables run one after another on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Every delayed runnable and both recovery entry points check this first and back out when it
     * is false.
     */
    private var running = false
    /**
     * This field and the next four each hold the last posted runnable of their kind, so it can be
     * removed from mainHandler before a replacement is posted or a fallback takes over.
     */
    private var pendingBluetoothRouteCheck: Runnable? = null
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private var pendingHuaweiRouteReadyRecorderBuild: Runnable? = null
    private var pendingRecorderDiagnostic: Runnable? = null
    private var pendingScoSilentRecovery: Runnable? = null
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
    private var currentDeviceName: String? = null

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
                val ready = ensureCommunicationRecorderWhenRouteReady {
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
                }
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
            if (attempt < 8) {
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
        mainHandler.postDelayed(runnable, if (attempt == 1) 1200L else 250L)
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
                } else if (scoSilentRecoveryAttempts < 2) {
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
            }, 2000)
        }
        pendingScoSilentRecovery = restart
        mainHandler.postDelayed(restart, 1500)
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

    companion object {
        private const val TAG = "TongyiConversationSvc"

        /**
         * Volatile so reads on other threads see the latest assignment; the private setter keeps
         * assignment inside this class.
         */
        @Volatile
        var instance: TongyiConversationService? = null
            private set
    }

}
