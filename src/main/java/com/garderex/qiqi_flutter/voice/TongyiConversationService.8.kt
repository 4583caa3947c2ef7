/*
 * Runs a voice-conversation Service that sets up the Bluetooth communication audio route for a PCM
 * player. It requests voice-call audio focus, starts SCO or selects a communication device, then
 * polls on the main-thread handler until the route is confirmed. When the route cannot be
 * confirmed, it falls back to a Bluetooth media route or the phone microphone. Timestamps and five
 * cancellable Runnable slots are shared across these steps, and disableBluetoothSco clears all of
 * them, so no queued check fires after teardown. It also measures 16-bit PCM levels and decides
 * Huawei-specific playback protections.
 */
package com.garderex.qiqi_flutter.voice

import android.annotation.SuppressLint
import android.app.Service
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velriria.multimodal_dialog.Constant

class TongyiConversationService : Service() {

    companion object {
        private const val TAG = "TongyiConversationSvc"

        /**
         * Volatile so a reference written on one thread is seen by getInstance callers on other
         * threads; it stays null until assigned.
         */
        @Volatile
        private var instance: TongyiConversationService? = null

        fun getInstance(): TongyiConversationService? = instance
    }

    private var player: SimplePcmPlayer? = null
    private var audioManager: AudioManager? = null

    /**
     * Timestamps in epoch milliseconds; 0L means "not recorded", and disableBluetoothSco resets
     * the first two back to 0L.
     */
    private var lastRecorderBuildAtMs = 0L
    private var lastBluetoothRouteReadyAtMs = 0L
    private var lastPlaybackStartedAtMs = 0L
    /**
     * Compared against the literal "android_nonstandard_prefer_hfp" to pick the phone-mic fallback
     * instead of the media-route fallback.
     */
    private var currentAudioRouteMode: String? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The same listener instance is passed to requestAudioFocus and abandonAudioFocus; the abandon
     * call only releases focus held under this exact listener.
     */
    private val focusChangeListener: AudioManager.OnAudioFocusChangeListener
    /**
     * Each pending Runnable is kept so it can be cancelled with removeCallbacks before a
     * replacement is posted or during teardown.
     */
    private var pendingRecorderDiagnostic: Runnable? = null
    private var pendingBluetoothRouteCheck: Runnable? = null
    private var pendingBluetoothMediaRouteCheck: Runnable? = null
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private var pendingHuaweiRouteReadyRecorderBuild: Runnable? = null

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
        return startedAt > 0L && now - startedAt < 500L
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
                if (attempt < 8) {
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
        mainHandler.postDelayed(runnable, if (attempt == 1) 1200L else 250L)
    }

}
