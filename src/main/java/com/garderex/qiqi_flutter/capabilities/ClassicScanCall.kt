/*
 * Runs the handler's classic nearby-device scan and replies to the Flutter call with the device
 * list or a CLASSIC_SCAN_FAILED error.
 */
package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal class ClassicScanCall(
    private val result: MethodChannel.Result,
    private val handler: BluetoothChannelHandler,
) {
    suspend fun execute() {
        runCatching {
            // The call suspends here, and runCatching sends exactly one of success or error
            // afterwards.
            handler.scanClassicNearbyDevicesInternal()
        }.onSuccess { devices ->
            result.success(devices)
        }.onFailure { error ->
            result.error("CLASSIC_SCAN_FAILED", error.message ?: "Classic bluetooth scan failed", null)
        }
    }
}
