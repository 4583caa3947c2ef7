package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal suspend fun ensureClassicBondCall(
    channelHandler: BluetoothChannelHandler,
    result: MethodChannel.Result,
    address: String,
    expectedDeviceName: String,
) {
    // Every exception becomes a Flutter error, so result always receives exactly one reply.
    // An exception without a message falls back to fixed text.
    runCatching {
        channelHandler.ensureClassicBond(address, expectedDeviceName)
    }.onSuccess { value ->
        result.success(value)
    }.onFailure { error ->
        result.error(
            "BT_CLASSIC_BOND_FAILED",
            error.message ?: "Classic bluetooth bond failed",
            null
        )
    }
}
