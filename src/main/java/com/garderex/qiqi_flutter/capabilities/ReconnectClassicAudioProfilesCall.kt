/*
 * Runs the handler's classic audio profile reconnect and sends exactly one Flutter reply. Success
 * forwards the value. Any exception becomes BT_CLASSIC_RECONNECT_FAILED, with fixed text when it
 * has no message.
 */
package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal suspend fun reconnectClassicAudioProfilesCall(
    channelHandler: BluetoothChannelHandler,
    result: MethodChannel.Result,
    address: String,
    expectedDeviceName: String,
) {
    runCatching {
        channelHandler.reconnectClassicAudioProfiles(address, expectedDeviceName)
    }.onSuccess { value ->
        result.success(value)
    }.onFailure { error ->
        result.error(
            "BT_CLASSIC_RECONNECT_FAILED",
            error.message ?: "Classic bluetooth reconnect failed",
            null
        )
    }
}
