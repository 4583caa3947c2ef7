/*
 * Listens for bond-state broadcasts about one classic Bluetooth address and hands the final
 * outcome to ensureClassicBondFinish, which also receives the completion flag, receiver reference
 * and continuation. ClassicBondTimeout calls the same finisher with its own outcome. Bonded
 * reports true and bond-none reports false. Any other state, such as bonding, is only logged, so
 * the wait goes on.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class ClassicBondReceiver(
    private val classicAddress: String,
    private val channelHandler: BluetoothChannelHandler,
    private val completed: Ref.BooleanRef,
    private val handler: Handler,
    private val deviceName: String,
    private val continuation: CancellableContinuation<Boolean>,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Null intents and any action other than a bond-state change are dropped without logging.
        if (intent == null || intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
            return
        }

        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // The address match ignores case. A missing device or address counts as no match, so bond
        // changes of other devices never reach the log.
        if (device?.address?.equals(classicAddress, ignoreCase = true) != true) {
            return
        }

        // Int.MIN_VALUE marks a missing extra. It equals no bond constant, so the when below does
        // nothing for it.
        val bondState = intent.getIntExtra(
            BluetoothDevice.EXTRA_BOND_STATE,
            Int.MIN_VALUE
        )
        val previousBondState = intent.getIntExtra(
            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
            Int.MIN_VALUE
        )
        channelHandler.appendLog(
            "classic.bond state address=${classicAddress} prev=$previousBondState current=$bondState"
        )
        when (bondState) {
            BluetoothDevice.BOND_BONDED -> {
                ensureClassicBondFinish(
                    completed,
                    channelHandler,
                    handler,
                    classicAddress,
                    deviceName,
                    continuation,
                    receiver,
                    true,
                    "bonded"
                )
            }

            BluetoothDevice.BOND_NONE -> {
                ensureClassicBondFinish(
                    completed,
                    channelHandler,
                    handler,
                    classicAddress,
                    deviceName,
                    continuation,
                    receiver,
                    false,
                    "bond-none"
                )
            }
        }
    }
}
