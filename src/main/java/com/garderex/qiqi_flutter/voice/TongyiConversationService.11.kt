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
package com.garderex.qiqi_flutter.voice

import android.app.Service
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

// This file shows part 11 of 13 of TongyiConversationService. This part deals with Bluetooth media
// routing: choosing and switching the audio output device, verifying the route, and describing the
// current audio route state.
// Members used here but declared in other parts:
// private fun updateNotification(content: String)
// private fun emitConversationStatus(status: String, message: String, detail: String? = null, payload: String? = null, reason: String? = null)
class TongyiConversationService : Service() {
    /**
     * Runs the delayed route check on the main looper, so the check and the field that tracks it
     * are only touched from that thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When null, output-mode switches are skipped and route verification always fails.
     */
    private var player: SimplePcmPlayer? = null
    /**
     * Target name for all name matching; null or blank disables every name-based match below.
     */
    private var currentDeviceName: String? = null
    /**
     * Read when the delayed check fires, not when it is scheduled, so a manager cleared in between
     * makes the check drop out silently.
     */
    private var audioManager: AudioManager? = null
    /**
     * Holds at most one queued route check, so a newer schedule can cancel the older one.
     */
    private var pendingBluetoothMediaRouteCheck: Runnable? = null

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
        val normalized = value?.toString()?.trim()?.ifBlank { null }
        return normalized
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
        Log.i("TongyiConversationSvc", "[route-cn] $message")
    }
}
