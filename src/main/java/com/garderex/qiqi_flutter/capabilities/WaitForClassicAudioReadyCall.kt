/*
 * Waits through the handler for classic audio readiness and sends one Flutter reply. The value is
 * forwarded on success, and any exception is reported as BT_CLASSIC_AUDIO_READY_FAILED.
 */
package com.garderex.qiqi_flutter.capabilities

import io.flutter.plugin.common.MethodChannel

internal suspend fun waitForClassicAudioReadyCall(
    channelHandler: BluetoothChannelHandler,
    result: MethodChannel.Result,
    address: String,
    expectedDeviceName: String,
    waitTimeoutMs: Long,
) {
    runCatching {
        // waitTimeoutMs is passed on unchanged, so the handler alone decides how it bounds the
        // wait.
        channelHandler.waitForClassicAudioReady(address, expectedDeviceName, waitTimeoutMs)
    }.onSuccess { value ->
        result.success(value)
    }.onFailure { error ->
        result.error(
            "BT_CLASSIC_AUDIO_READY_FAILED",
            error.message ?: "Classic bluetooth audio readiness check failed",
            null
        )
    }
}
