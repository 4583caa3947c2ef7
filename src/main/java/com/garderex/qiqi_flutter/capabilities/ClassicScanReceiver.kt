/*
 * Handles classic discovery broadcasts for one scan. Each found device goes through a chain of
 * filters, and a kept device is stored under its address in the shared result map. When discovery
 * finishes, all shared state is handed to completeScan. The map, finished flag, receiver reference
 * and continuation are passed in rather than created here, so other parts of the scan act on the
 * same objects.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class ClassicScanReceiver(
    private val handler: BluetoothChannelHandler,
    private val scanned: MutableMap<String, Map<String, Any?>>,
    private val finished: Ref.BooleanRef,
    private val mainHandler: Handler,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<List<Map<String, Any?>>>,
    private val receiver: Ref.ObjectRef<BroadcastReceiver>,
) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored, and actions other than the two below do nothing.
        intent ?: return
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                val deviceClass = device.bluetoothClass ?: return
                // Devices that report no class, or a MISC major class, are dropped silently before
                // any log line is written.
                if (deviceClass.majorDeviceClass == BluetoothClass.Device.Major.MISC) return
                if (!handler.shouldShowDevice(device)) {
                    handler.appendLog("scan.filtered-ble source=classic name=${handler.readableName(device)} address=${device.address ?: "unknown"} type=${device.type}")
                    return
                }
                // The visibility check runs first and the audio tier second. Each rejection logs
                // its reason along with the device's name and address.
                val audioTier = handler.classifyAudioTier(deviceClass)
                if (audioTier == BluetoothChannelHandler.AudioTier.NOT_AUDIO) {
                    handler.appendLog(
                        "scan.filtered-not-audio source=classic name=${handler.readableName(device)} address=${device.address ?: "unknown"} majorClass=${deviceClass.majorDeviceClass} deviceClass=${deviceClass.deviceClass}",
                    )
                    return
                }
                // The address is the map key, so a device without one is dropped even after it
                // passes every filter.
                val classicMac = device.address ?: return
                val name = handler.readableName(device)
                // If the broadcast carries no RSSI, Short.MIN_VALUE (-32768) is stored as the
                // signal strength.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                handler.appendLog(
                    "scan.kept source=classic name=$name address=$classicMac majorClass=${deviceClass.majorDeviceClass} deviceClass=${deviceClass.deviceClass} deviceType=${runCatching { device.type }.getOrDefault(-1)} rssi=${rssi.toInt()} audioTier=$audioTier",
                )
                // Finding the same address again replaces its entry, so the map holds the latest
                // RSSI and lastSeenAt for each device.
                scanned[classicMac] = mapOf(
                    "id" to classicMac,
                    "name" to name,
                    "classicMac" to classicMac,
                    "rssi" to rssi.toInt(),
                    "lastSeenAt" to System.currentTimeMillis(),
                    "isRemembered" to false,
                )
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                completeScan(
                    finished = finished,
                    mainHandler = mainHandler,
                    scope = scope,
                    handler = handler,
                    scanned = scanned,
                    continuation = continuation,
                    receiver = receiver,
                )
            }
        }
    }
}
