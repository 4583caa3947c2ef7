/*
 * Holds the state of one classic Bluetooth scan so that, when the handler runs it after the
 * timeout, it can stop discovery and finish the scan. The shared finished flag turns it into a
 * no-op if the scan already completed another way.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.os.Handler

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class ScanTimeoutRunnable(
    private val finished: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val adapter: BluetoothAdapter,
    private val handler: Handler,
    private val channelHandler: BluetoothChannelHandler,
    private val scanned: MutableMap<String, Map<String, Any?>>,
    private val continuation: CancellableContinuation<List<Map<String, Any?>>>,
    private val receiver: Ref.ObjectRef<BroadcastReceiver>
) : Runnable {
    override fun run() {
        if (finished.element) return
        // A failure to cancel is ignored so that completion still runs.
        try { adapter.cancelDiscovery() } catch (_: Throwable) {}
        completeScan(finished, handler, scope, channelHandler, scanned, continuation, receiver)
    }
}
