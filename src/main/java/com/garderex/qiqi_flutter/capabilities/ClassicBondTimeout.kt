/*
 * Deadline task for a classic bond wait. It reads the device's current bond state and passes it to
 * ensureClassicBondFinish, tagged "timeout", together with the completion flag and receiver
 * reference.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

// On timeout, report whether the device ended up bonded anyway.
internal class ClassicBondTimeout(
    private val device: BluetoothDevice,
    private val completed: Ref.BooleanRef,
    private val channelHandler: BluetoothChannelHandler,
    private val handler: Handler,
    private val classicAddress: String,
    private val deviceName: String,
    private val continuation: CancellableContinuation<Boolean>,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>
) : Runnable {
    /**
     * The outcome is true only if the device is already BOND_BONDED when this runs. Bonding and
     * none both yield false.
     */
    override fun run() {
        ensureClassicBondFinish(
            completed,
            channelHandler,
            handler,
            classicAddress,
            deviceName,
            continuation,
            receiver,
            device.bondState == BluetoothDevice.BOND_BONDED,
            "timeout"
        )
    }
}
