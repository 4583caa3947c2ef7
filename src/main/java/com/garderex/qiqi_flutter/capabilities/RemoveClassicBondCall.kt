/*
 * Runs the handler's classic bond removal and sends one Flutter reply. Success forwards the value.
 * Any exception becomes BT_CLASSIC_REMOVE_BOND_FAILED, with fixed text when the message is null.
 */
package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal suspend fun removeClassicBondCall(
    channelHandler: BluetoothChannelHandler,
    result: MethodChannel.Result,
    address: String,
    expectedDeviceName: String,
) {
    runCatching {
        channelHandler.removeClassicBond(address, expectedDeviceName)
    }.onSuccess { value ->
        result.success(value)
    }.onFailure { error ->
        result.error(
            "BT_CLASSIC_REMOVE_BOND_FAILED",
            error.message ?: "Classic bluetooth remove bond failed",
            null
        )
    }
}
