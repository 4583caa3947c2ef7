/*
 * Bridges one Flutter method call to the handler's forced classic audio-profile disconnect,
 * replying with its return value or with an error.
 */
package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal class ClassicForceDisconnectCall(
    private val result: MethodChannel.Result,
    private val handler: BluetoothChannelHandler,
    private val classicAddress: String,
    private val expectedName: String,
) {
    suspend fun execute() {
        runCatching {
            handler.disconnectClassicAudioProfilesForce(classicAddress, expectedName)
        }.onSuccess {
            result.success(it)
        }.onFailure {
            // This uses the same error code as the non-forced call, so Dart cannot tell the two
            // failures apart by code.
            result.error("BT_CLASSIC_DISCONNECT_FAILED", it.message ?: "Classic bluetooth disconnect failed", null)
        }
    }
}
