/*
 * Scan cleanup is shaped as (Throwable?) -> Unit so it can be registered as a completion handler;
 * it ignores the cause.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ClassicScanStopper(
    private val mainHandler: Handler,
    private val adapter: BluetoothAdapter,
    private val scope: CoroutineScope,
    private val handler: BluetoothChannelHandler,
    private val receiver: Ref.ObjectRef<BroadcastReceiver>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // A null token removes every pending callback and message on mainHandler, not only this
        // scan's.
        mainHandler.removeCallbacksAndMessages(null)
        if (adapter.isDiscovering) {
            runCatching { adapter.cancelDiscovery() }
        }
        runCatching { handler.appContext.unregisterReceiver(receiver.element) }
    }
}
