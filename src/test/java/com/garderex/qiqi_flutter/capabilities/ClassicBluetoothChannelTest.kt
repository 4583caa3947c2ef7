/*
 * Drives the classic Bluetooth method channel from a simulated Dart side and checks each Reply
 * against a scripted phone. Each test first sets the phone up with text commands to side.run, such
 * as permission grants, Bluetooth on, and bonded, connected or found devices, and then calls a
 * method. A success Reply holds the result in value, and an error Reply holds the error code there
 * before its message.
 */
package com.garderex.qiqi_flutter.capabilities

import com.garderex.qiqi_flutter.DartSide
import com.garderex.qiqi_flutter.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The classic operations through com.garderex.qiqi/classic_bluetooth and its Call classes. */
@RunWith(RobolectricTestRunner::class)
class ClassicBluetoothChannelTest {
    private val side = DartSide.start(out = {})

    private fun classic(method: String, args: Any? = null, maxMs: Long = 20_000) =
        side.call("com.garderex.qiqi/classic_bluetooth", method, args, maxMs)

    private val headset = mapOf("classicAddress" to "00:11:22:33:44:55", "expectedName" to "QIQI-4455")
    private val blank = mapOf("classicAddress" to " ")

    @After
    fun stop() = side.stop()

    /**
     * Commands run in order, so the headset is bonded and connected only after the permissions are
     * granted and Bluetooth is on.
     */
    private fun phoneWithHeadset() = listOf(
        "grant android.permission.BLUETOOTH_CONNECT android.permission.BLUETOOTH_SCAN",
        "bluetooth on",
        "bonded 00:11:22:33:44:55 QIQI-4455 1028",
        "connected headset 00:11:22:33:44:55",
    ).forEach(side::run)

    @Test
    fun scanAnswersTheFoundAudioDevicesOrCLASSIC_SCAN_FAILED() {
        // Before any setup Bluetooth is off, so the scan fails with its Chinese message instead of
        // returning an empty list.
        assertEquals(Reply("error", "CLASSIC_SCAN_FAILED", "请先开启蓝牙"), classic("scanClassicNearbyDevices"))
        phoneWithHeadset()
        side.run("found 00:11:22:33:44:66 Speaker 2098196 -40")
        side.run("found 00:11:22:33:44:88 Keyboard 1344 -30")
        @Suppress("UNCHECKED_CAST")
        val found = classic("scanClassicNearbyDevices")!!.value as List<Map<String, Any?>>
        // Of the two found devices only the speaker comes back, and neither the keyboard nor the
        // bonded headset appears.
        assertEquals(listOf("Speaker" to -40), found.map { it["name"] to it["rssi"] })
    }

    @Test
    fun bondAndRemovalAnswerOrBT_CLASSIC_BOND_FAILED() {
        phoneWithHeadset()
        assertEquals(Reply("error", "BT_CLASSIC_BOND_FAILED", "classicAddress is required"), classic("ensureClassicBond", blank))
        side.run("found 00:11:22:33:44:66 Speaker 2098196 -40")
        side.run("bondresult 00:11:22:33:44:66 none")
        // The bond attempt ends as none, so the answer is false rather than an error, and it
        // arrives within the 5 s limit.
        assertEquals(Reply("success", false), classic("ensureClassicBond", mapOf("classicAddress" to "00:11:22:33:44:66"), maxMs = 5_000))
        assertEquals(Reply("success", true), classic("removeClassicBond", headset))
        // Unlike ensureClassicBond, a blank address here answers false instead of an error.
        assertEquals(Reply("success", false), classic("removeClassicBond", blank))
    }

    @Test
    fun audioProfileCallsAnswerOrTheirErrors() {
        phoneWithHeadset()
        assertEquals(Reply("success", true), classic("waitForClassicAudioReady", headset))
        assertEquals(Reply("success", true), classic("disconnectClassicAudioProfilesForce", headset))
        assertEquals(Reply("success", true), classic("disconnectClassicAudioProfiles", headset))
        assertEquals(Reply("success", true), classic("reconnectClassicAudioProfiles", headset))

        // For a blank address, value holds the error code.
        assertEquals("BT_CLASSIC_DISCONNECT_FAILED", classic("disconnectClassicAudioProfiles", blank)!!.value)
        assertEquals("BT_CLASSIC_DISCONNECT_FAILED", classic("disconnectClassicAudioProfilesForce", blank)!!.value)
        assertEquals("BT_CLASSIC_RECONNECT_FAILED", classic("reconnectClassicAudioProfiles", blank)!!.value)
        assertEquals("BT_CLASSIC_AUDIO_READY_FAILED", classic("waitForClassicAudioReady", blank)!!.value)
        assertEquals(Reply("notImplemented"), classic("ensureBluetoothEnabled"))
    }
}
