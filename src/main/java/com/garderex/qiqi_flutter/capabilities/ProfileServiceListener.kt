/*
 * Turns the callback-style profile proxy connection into a coroutine result by resuming the
 * continuation with the first delivered proxy.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothProfile
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ProfileServiceListener(
    private val continuation: CancellableContinuation<BluetoothProfile>
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        // Resuming a completed continuation would throw, so later connections are ignored.
        if (!continuation.isCompleted) {
            continuation.resume(proxy)
        }
    }

    override fun onServiceDisconnected(profile: Int) = Unit
}
