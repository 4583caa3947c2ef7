/*
 * Starts classic discovery for a suspended scan and arms the timeout runnable only after discovery
 * has actually started. If start fails, the scan ends at once: the receiver is unregistered, and
 * the continuation is either resumed with bonded devices or cancelled with an error.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.os.Handler

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal suspend fun startDiscoveryFlow(
    channelHandler: BluetoothChannelHandler,
    adapter: BluetoothAdapter,
    continuation: CancellableContinuation<List<Map<String, Any?>>>,
    handler: Handler,
    timeout: Runnable,
    receiver: Ref.ObjectRef<BroadcastReceiver>
) {
    if (!channelHandler.startClassicDiscoveryWithRetry(adapter)) {
        // Unregistering first means no discovery broadcasts reach the receiver after this early
        // finish; errors, such as the receiver not being registered, are ignored.
        try { channelHandler.appContext.unregisterReceiver(receiver.element) } catch (_: Throwable) {}
        // Discovery could not start: fall back to the bonded devices, if any.
        val bonded = channelHandler.loadSupportedBondedDevices(adapter)
        channelHandler.appendLog("scan.start-failed enabled=${adapter.isEnabled} discovering=${adapter.isDiscovering} bondedFallback=${bonded.size}")
        if (bonded.isNotEmpty()) {
            // isActive guards against resuming a continuation that has already been resumed or
            // cancelled, which would throw.
            if (continuation.isActive) continuation.resume(bonded)
        } else if (continuation.isActive) {
            continuation.cancel(IllegalStateException("经典蓝牙扫描启动失败（系统未接受 startDiscovery，请确认系统蓝牙空闲并已授予扫描权限）"))
        }
        return
    }
    channelHandler.appendLog("scan.running source=classic timeoutMs=12000")
    handler.postDelayed(timeout, BluetoothChannelHandler.SCAN_TIMEOUT_MS)
}
