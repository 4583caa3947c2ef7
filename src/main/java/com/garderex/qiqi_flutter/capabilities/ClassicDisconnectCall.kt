/*
 * Bridges one Flutter method call to the handler's classic audio-profile disconnect, replying with
 * its return value or with an error.
 */
package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal class ClassicDisconnectCall(
    private val result: MethodChannel.Result,
    private val handler: BluetoothChannelHandler,
    private val classicAddress: String,
    private val expectedName: String,
) {
    suspend fun execute() {
        runCatching {
            handler.disconnectClassicAudioProfiles(classicAddress, expectedName)
        }.onSuccess {
            result.success(it)
        }.onFailure {
            // The fallback text keeps the reply message non-null when the thrown error carries
            // none.
            result.error("BT_CLASSIC_DISCONNECT_FAILED", it.message ?: "Classic bluetooth disconnect failed", null)
        }
    }
}
