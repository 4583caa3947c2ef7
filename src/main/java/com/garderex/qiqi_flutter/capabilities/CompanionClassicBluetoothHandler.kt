/*
 * Answers the classic Bluetooth method channel by reading the trimmed address and name arguments,
 * then launching the matching call on the coroutine scope of one shared BluetoothChannelHandler.
 * The launched code answers the Result, so onMethodCall returns before the Dart side gets its
 * reply. Activity attach, detach and activity results are passed to that same handler, so calls
 * that need the activity rely on the host forwarding them.
 */
package com.garderex.qiqi_flutter.capabilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch

/**
 * Serves com.garderex.qiqi/classic_bluetooth. Each method runs its Call on a coroutine of the
 * BluetoothChannelHandler held here, which does the classic Bluetooth work.
 */
class CompanionClassicBluetoothHandler(context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Created with this handler and kept for its whole life; it holds the scope and the activity
     * link that every call shares.
     */
    private val channelHandler = BluetoothChannelHandler(context)

    fun attachActivity(activity: Activity) = channelHandler.attachActivity(activity)

    fun detachActivity() = channelHandler.detachActivity()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        channelHandler.onActivityResult(requestCode, resultCode, data)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments are read as on the bluetooth channel; an absent address or name becomes "".
        val classicAddress = call.argument<String>("classicAddress")?.trim().orEmpty()
        // Both values are read for every method, even the scan that uses neither; " AA:BB "
        // becomes "AA:BB".
        val expectedName = call.argument<String>("expectedName")?.trim().orEmpty()
        val scope = channelHandler.scope
        // Unknown names are answered at once with notImplemented; every other branch replies later
        // from its coroutine.
        when (call.method) {
            "scanClassicNearbyDevices" -> scope.launch { ClassicScanCall(result, channelHandler).execute() }
            "ensureClassicBond" -> scope.launch { ensureClassicBondCall(channelHandler, result, classicAddress, expectedName) }
            "removeClassicBond" -> scope.launch { removeClassicBondCall(channelHandler, result, classicAddress, expectedName) }
            "disconnectClassicAudioProfiles" ->
                scope.launch { ClassicDisconnectCall(result, channelHandler, classicAddress, expectedName).execute() }
            "disconnectClassicAudioProfilesForce" ->
                scope.launch { ClassicForceDisconnectCall(result, channelHandler, classicAddress, expectedName).execute() }
            "reconnectClassicAudioProfiles" ->
                scope.launch { reconnectClassicAudioProfilesCall(channelHandler, result, classicAddress, expectedName) }
            "waitForClassicAudioReady" -> {
                // The Dart side may omit timeoutMs; 8000 ms is then used.
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 8000
                scope.launch {
                    // The Int from the channel is widened here, so the default 8000 reaches the
                    // call as 8000L.
                    waitForClassicAudioReadyCall(channelHandler, result, classicAddress, expectedName, timeoutMs.toLong())
                }
            }
            else -> result.notImplemented()
        }
    }
}
