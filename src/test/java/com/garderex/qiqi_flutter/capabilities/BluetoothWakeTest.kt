/*
 * Checks that ACL broadcasts sent with side.run reach the app's receiver, which starts
 * BluetoothWakeService when the device matches the saved wake target and stops it when that device
 * disconnects. The service state is read through getWakeServiceStatus on the Bluetooth channel,
 * and the receiver's log through getBluetoothWakeTestLogs. WakeTarget.matches is also called
 * directly to pin down the matching rule.
 */
package com.garderex.qiqi_flutter.capabilities

import com.garderex.qiqi_flutter.DartSide
import com.garderex.qiqi_flutter.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest receiver starts and stops BluetoothWakeService for the wake target's ACL events. */
@RunWith(RobolectricTestRunner::class)
class BluetoothWakeTest {
    private val printed = mutableListOf<String>()
    private val side = DartSide.start(out = { printed += it })

    private fun bt(method: String, args: Any? = null) = side.call("com.garderex.qiqi/bluetooth", method, args)

    /**
     * The log text is split into lines and each keeps only what follows its first "] "; entries
     * come newest first.
     */
    private fun logs() = bt("getBluetoothWakeTestLogs")!!.value.toString().lines().map { it.substringAfter("] ") }

    @After
    fun stop() = side.stop()

    @Test
    fun aclEventsOfTheWakeTargetStartAndStopTheService() {
        // Before any event the log holds only its empty-log placeholder.
        assertEquals(Reply("success", "(暂无日志)"), bt("getBluetoothWakeTestLogs"))
        side.run("broadcast acl_connected 00:11:22:33:44:55 QIQI-4455")
        // With no saved target the event is only logged as ignored.
        assertEquals("No wake target set, ignoring", logs().first())

        bt("setWakeTargetDevice", mapOf("mac" to "00:11:22:33:44:55", "name" to "QIQI"))
        // An ACL event from another device leaves the service stopped.
        side.run("broadcast acl_connected 00:11:22:33:44:66 Speaker")
        assertEquals(Reply("success", false), bt("getWakeServiceStatus"))
        side.run("broadcast acl_connected 00:11:22:33:44:55 QIQI-4455")
        assertEquals(Reply("success", true), bt("getWakeServiceStatus"))
        // The started service posts notification 2001 naming the device that connected.
        assertTrue("  notification 2001: QIQI-4455 已连接 | 点击打开 QiQiChat 开始对话" in printed)

        side.run("broadcast acl_disconnected 00:11:22:33:44:66 Speaker")
        // A disconnect from another device leaves the service running.
        assertEquals(Reply("success", true), bt("getWakeServiceStatus"))
        side.run("broadcast acl_disconnected 00:11:22:33:44:55 QIQI-4455")
        assertEquals(Reply("success", false), bt("getWakeServiceStatus"))
        // The five newest entries, newest first, trace the match, the start, both disconnects and
        // the stop.
        assertEquals(
            listOf(
                "Wake service stopped (device disconnected)",
                "ACL_DISCONNECTED: name=QIQI-4455, address=00:11:22:33:44:55",
                "ACL_DISCONNECTED: name=Speaker, address=00:11:22:33:44:66",
                "Wake service started for QIQI-4455",
                "Target check: saved=00:11:22:33:44:55 / event=00:11:22:33:44:55 / match=true",
            ),
            logs().take(5),
        )
    }

    @Test
    fun stopWakeServiceStopsIt() {
        bt("setWakeTargetDevice", mapOf("mac" to "00:11:22:33:44:55", "name" to "QIQI"))
        // The address differs, but the name starts with the target name ignoring case, so the
        // service starts.
        side.run("broadcast acl_connected 00:11:22:33:44:77 qiqi-7")
        assertEquals(Reply("success", true), bt("getWakeServiceStatus"))
        assertEquals(Reply("success", null), bt("stopWakeService"))
        assertEquals(Reply("success", false), bt("getWakeServiceStatus"))
    }

    /** Wake-target matching: the address wins; otherwise the event name starts with the target name, ignoring case. */
    @Test
    fun wakeTargetMatchesByAddressOrNamePrefix() {
        val target = WakeTarget("00:11:22:33:44:55", "QIQI")
        // A matching address is enough, whatever the name.
        assertTrue(target.matches("00:11:22:33:44:55", "Other"))
        // Leading spaces are ignored and the name prefix matches ignoring case.
        assertTrue(target.matches("00:11:22:33:44:66", " qiqi-4466"))
        // The target name must start the event name; containing it is not enough.
        assertFalse(target.matches("00:11:22:33:44:66", "My QIQI"))
    }
}
