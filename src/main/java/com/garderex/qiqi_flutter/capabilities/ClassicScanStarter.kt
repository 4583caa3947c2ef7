/*
 * When run, this launches the discovery flow in the channel handler's coroutine scope and returns
 * at once, so posting it to an Android Handler does not block that thread for the length of the
 * scan.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

internal class ClassicScanStarter(
    private val handler: BluetoothChannelHandler,
    private val adapter: BluetoothAdapter,
    private val continuation: CancellableContinuation<List<Map<String, Any?>>>,
    private val mainHandler: Handler,
    private val timeout: Runnable,
    private val receiver: Ref.ObjectRef<BroadcastReceiver>,
) : Runnable {
    override fun run() {
        handler.scope.launch {
            // The Android mainHandler is passed as the handler argument, and the channel handler
            // is passed as channelHandler.
            startDiscoveryFlow(
                channelHandler = handler,
                adapter = adapter,
                continuation = continuation,
                handler = mainHandler,
                timeout = timeout,
                receiver = receiver,
            )
        }
    }
}
