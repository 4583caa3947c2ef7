/*
 * Drives the Bluetooth method channel through DartSide, scripting the adapter, bonds, links, scan
 * results, permissions and user answers as text commands passed to side.run. Every line DartSide
 * prints is collected in printed, and printedSince reads lines by prefix and then empties the
 * list, so each assertion sees only what the calls since the last look printed. A call waits up to
 * maxMs for its reply and yields null if none comes in time; a reply that arrives later is printed
 * as a "late reply" line. The tests cover connection snapshots and the name and address matching
 * rules, classic discovery and its bonded fallback, bonding, audio profile control, enabling the
 * adapter, settings screens, device facts, auto-start candidates and the saved wake target.
 */
package com.garderex.qiqi_flutter.capabilities

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import com.garderex.qiqi_flutter.DartSide
import com.garderex.qiqi_flutter.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BluetoothChannelTest {
    private val printed = mutableListOf<String>()
    private val side = DartSide.start(out = { printed += it })

    /**
     * The 20-second default leaves room for calls that wait on discovery or a bond answer; shorter
     * limits are used where a call is expected to stay pending.
     */
    private fun bt(method: String, args: Any? = null, maxMs: Long = 20_000) =
        side.call("com.garderex.qiqi/bluetooth", method, args, maxMs)

    private fun lines(vararg lines: String) = lines.forEach(side::run)

    /** Lines printed since the last look that start with [prefix]. */
    private fun printedSince(prefix: String) = printed.filter { it.startsWith(prefix) }.also { printed.clear() }

    /**
     * Reads one field from each map of a reply list, by default the device address.
     */
    @Suppress("UNCHECKED_CAST")
    private fun column(list: Any?, key: String = "address") = (list as List<Map<String, Any?>>).map { it[key] }

    @Suppress("UNCHECKED_CAST")
    private fun snapshot(vararg names: String) =
        bt("getBluetoothConnectionSnapshot", mapOf("expectedNames" to names.toList()))!!.value as Map<String, Any?>

    @After
    fun stop() = side.stop()

    /**
     * Grants both Bluetooth permissions, turns the adapter on and bonds one device named
     * QIQI-4455.
     */
    private fun phoneWithHeadset() = lines(
        "grant android.permission.BLUETOOTH_CONNECT android.permission.BLUETOOTH_SCAN",
        "bluetooth on",
        "bonded 00:11:22:33:44:55 QIQI-4455 1028",
    )

    /** Connection facts come from the adapter, BluetoothManager's GATT links and the audio devices. */
    @Test
    fun connectionFactsFollowTheAdapter() {
        // With nothing scripted, no device counts as connected and no local address is given.
        assertEquals(Reply("success", false), bt("hasConnectedBluetoothDevice"))
        assertEquals(Reply("success", null), bt("getLocalBluetoothAddress"))

        phoneWithHeadset()
        lines("connected gatt 00:11:22:33:44:57", "connected headset 00:11:22:33:44:55")
        // The expected name is trimmed and given as an address, and it matches the GATT link on
        // :57.
        assertEquals(Reply("success", true), bt("hasConnectedBluetoothDevice", mapOf("expectedNames" to listOf(" 00:11:22:33:44:57 "))))
        assertEquals(Reply("success", false), bt("hasConnectedBluetoothDevice", mapOf("expectedNames" to listOf("Other"))))
        val snapshot = snapshot("QIQI-4455")
        // bondState 12 is BluetoothDevice.BOND_BONDED.
        assertEquals(listOf(mapOf("name" to "QIQI-4455", "address" to "00:11:22:33:44:55", "bondState" to 12)), snapshot["bondedDevices"])
        assertEquals(true, snapshot["communicationReady"])
        assertEquals(Reply("success", "02:00:00:00:00:00"), bt("getLocalBluetoothAddress"))
        // The debug log records the snapshot with the adapter enabled and one bonded device.
        assertTrue((bt("getDebugLogs")!!.value as List<*>).any { "connected.snapshot enabled=true bonded=1" in it.toString() })
    }

    /** BluetoothChannelHandler's name rule: whole names ignoring case; a prefixed name must end with the address tail. */
    @Test
    fun namesMatchWholeAndPrefixedNamesNeedTheAddressTail() {
        phoneWithHeadset()
        lines("bonded 00:11:22:33:44:66 QIQI-1234 1028")
        // A whole-name match ignores case.
        assertEquals(listOf("00:11:22:33:44:55"), column(snapshot("qiqi-4455")["bondedDevices"]))
        // "QIQI" alone is not a whole-name match for QIQI-4455, so no bonded device is listed.
        assertEquals(emptyList<Any>(), snapshot("QIQI")["bondedDevices"])
        // "QIQI-1234" does not end with "4466", so the snapshot shows the compact address instead.
        assertEquals(listOf("001122334466"), column(snapshot("QIQI-1234")["bondedDevices"], "name"))
    }

    /** BluetoothChannelHandler's address rule: colon and compact forms match, ignoring case. */
    @Test
    fun addressesMatchInColonAndCompactForm() {
        phoneWithHeadset()
        lines("bonded 00:11:22:33:44:AA Other 1028")
        // The colon form matches whatever its letter case.
        assertEquals(listOf("00:11:22:33:44:AA"), column(snapshot("00:11:22:33:44:aa")["bondedDevices"]))
        // The compact form without colons matches the same device.
        assertEquals(listOf("00:11:22:33:44:AA"), column(snapshot("0011223344aa")["bondedDevices"]))
    }

    /** A scan lists the found audio devices, strongest first, without keyboards or LE-only devices. */
    @Test
    fun scanListsFoundAudioDevicesByRssi() {
        // With the adapter off the scan fails with the "turn on Bluetooth first" message.
        assertEquals(Reply("error", "SCAN_FAILED", "请先开启蓝牙"), bt("scanClassicNearbyDevices"))
        phoneWithHeadset()
        // Each found line gives the address, the name, the device class, the RSSI and an optional
        // le flag.
        lines(
            "found 00:11:22:33:44:77 Headphones 2360344 -70",
            "found 00:11:22:33:44:66 Speaker 2098196 -40",
            "found 00:11:22:33:44:88 Keyboard 1344 -30",
            "found 00:11:22:33:44:99 Buds 2360344 -20 le",
        )
        // Speaker (-40) comes before Headphones (-70), while the Keyboard and the LE-only Buds are
        // left out even though both are stronger.
        assertEquals(listOf("00:11:22:33:44:66", "00:11:22:33:44:77"), column(bt("scanClassicNearbyDevices")!!.value, "id"))
        // A loudspeaker is high-confidence audio (classifyAudioTier compares the device class).
        assertTrue((bt("getDebugLogs")!!.value as List<*>).any { "name=Speaker" in it.toString() && "audioTier=HIGH_CONFIDENCE_AUDIO" in it.toString() })

        // A discovery already running is cancelled; its finished broadcast does not end the new scan.
        lines("discovery running", "found 00:11:22:33:44:66 Speaker 2098196 -40")
        // Only the device found by the new scan is listed.
        assertEquals(listOf("00:11:22:33:44:66"), column(bt("scanClassicNearbyDevices")!!.value, "id"))
    }

    /** When discovery cannot start, the bonded devices (by name, no class-less ones) answer instead. */
    @Test
    fun scanFallsBackToBondedDevicesWhenDiscoveryCannotStart() {
        // Discovery is refused and nothing is bonded yet, so the scan fails.
        lines("grant android.permission.BLUETOOTH_CONNECT android.permission.BLUETOOTH_SCAN", "bluetooth on", "discovery refused")
        assertEquals("SCAN_FAILED", bt("scanClassicNearbyDevices")!!.value)
        lines("bonded 00:11:22:33:44:55 QIQI-4455 1028", "bonded 00:11:22:33:44:56 Earbuds 1028", "bonded 00:11:22:33:44:57 Tag 0")
        // The fallback sorts by name, putting Earbuds before QIQI-4455, and leaves out Tag, whose
        // class is 0.
        assertEquals(listOf("00:11:22:33:44:56", "00:11:22:33:44:55"), column(bt("scanClassicNearbyDevices")!!.value, "id"))
    }

    /** A bond ends with the device's answer (BOND_NONE ends it at once, false); removal unbonds. */
    @Test
    fun bondEndsWithTheDevicesAnswer() {
        phoneWithHeadset()
        // A blank address is refused with the "classicAddress is required" message.
        assertEquals(Reply("error", "CLASSIC_BOND_FAILED", "classicAddress is required"), bt("ensureClassicBond", mapOf("classicAddress" to " ")))
        // A device that is already bonded answers true at once.
        assertEquals(Reply("success", true), bt("ensureClassicBond", mapOf("classicAddress" to "00:11:22:33:44:55")))
        lines("found 00:11:22:33:44:66 Speaker 2098196 -40", "bondresult 00:11:22:33:44:66 none")
        // The scripted BOND_NONE answer ends the bond at once with false, well inside the 5-second
        // limit.
        assertEquals(Reply("success", false), bt("ensureClassicBond", mapOf("classicAddress" to "00:11:22:33:44:66"), maxMs = 5_000))
        // The next attempt for the same address reports true.
        assertEquals(Reply("success", true), bt("ensureClassicBond", mapOf("classicAddress" to "00:11:22:33:44:66"), maxMs = 5_000))

        // Removal matches the expected name ignoring case.
        assertEquals(Reply("success", true), bt("removeClassicBond", mapOf("expectedName" to "qiqi-4455")))
        assertEquals(Reply("success", false), bt("removeClassicBond", mapOf("expectedName" to "Nobody")))
        // After the removal only the device bonded in this test is left.
        assertEquals(listOf("00:11:22:33:44:66"), column(snapshot()["bondedDevices"]))
    }

    /** The headset's profiles (listed by their proxies) disconnect and reconnect; readiness follows its address. */
    @Test
    fun audioProfilesDisconnectReconnectAndReadiness() {
        lines(
            "grant android.permission.BLUETOOTH_CONNECT android.permission.BLUETOOTH_SCAN",
            "bluetooth on",
            "bonded 00:11:22:33:44:66 Headset 1028",
            "connected headset 00:11:22:33:44:66",
        )
        // The one-second timeout keeps a wait that cannot succeed short.
        val target = mapOf("classicAddress" to "00:11:22:33:44:66", "timeoutMs" to 1_000)
        assertEquals(Reply("success", true), bt("hasConnectedBluetoothDevice", mapOf("expectedNames" to listOf("Headset"))))
        assertEquals(listOf("00:11:22:33:44:66"), column(snapshot()["headsetDevices"]))
        assertEquals(Reply("success", true), bt("waitForClassicAudioReady", target))
        assertEquals(Reply("success", true), bt("disconnectClassicAudioProfiles", target))
        // 0 is BluetoothProfile.STATE_DISCONNECTED.
        assertEquals(0, snapshot()["headsetState"])
        // With the profiles disconnected, the wait runs out and reports false.
        assertEquals(Reply("success", false), bt("waitForClassicAudioReady", target))
        assertEquals(Reply("success", true), bt("reconnectClassicAudioProfiles", target))
        // 2 is BluetoothProfile.STATE_CONNECTED.
        assertEquals(2, snapshot()["headsetState"])
        assertEquals(Reply("success", true), bt("disconnectClassicAudioProfilesForce", target))
        assertEquals(0, snapshot()["headsetState"])
        // An address with no bonded headset cannot be reconnected.
        assertEquals(Reply("success", false), bt("reconnectClassicAudioProfiles", mapOf("classicAddress" to "00:11:22:33:44:77")))
        // Without a classicAddress the wait is refused with CLASSIC_AUDIO_READY_FAILED.
        assertEquals("CLASSIC_AUDIO_READY_FAILED", bt("waitForClassicAudioReady")!!.value)
    }

    /** With the adapter off, the system's enable dialog answers through onActivityResult. */
    @Test
    fun ensureBluetoothEnabledAsksTheUser() {
        lines("bluetooth off")
        // The first call stays pending on the enable dialog, so no reply comes within 100 ms.
        assertNull(bt("ensureBluetoothEnabled", maxMs = 100))
        // A second call while the dialog is still open answers false at once.
        assertEquals(Reply("success", false), bt("ensureBluetoothEnabled"))
        printed.clear()
        // Cancelling the dialog sends false as the late reply to the first call.
        lines("answer cancel")
        assertEquals(listOf("  late reply to ensureBluetoothEnabled: success false"), printedSince("  late"))

        assertNull(bt("ensureBluetoothEnabled", maxMs = 100))
        lines("answer ok")
        assertEquals(listOf("  late reply to ensureBluetoothEnabled: success true"), printedSince("  late"))
        // With the adapter now on, the call answers true without a dialog.
        assertEquals(Reply("success", true), bt("ensureBluetoothEnabled"))
    }

    /** Without an enable dialog, the adapter is enabled directly, or else Bluetooth settings open. */
    @Test
    fun ensureBluetoothEnabledFallsBackToDirectEnableThenSettings() {
        // With no enable dialog and no BLUETOOTH_CONNECT, the Bluetooth settings screen is opened
        // and the call stays pending.
        assertNull(bt("ensureBluetoothEnabled", maxMs = 100))
        assertEquals(listOf("  activity started android.settings.BLUETOOTH_SETTINGS"), printedSince("  activity"))
        lines("answer ok")
        // An answer from the settings screen still replies false, since the adapter was not turned
        // on.
        assertEquals(listOf("  late reply to ensureBluetoothEnabled: success false"), printedSince("  late"))

        lines("grant android.permission.BLUETOOTH_CONNECT")
        assertEquals(Reply("success", true), bt("ensureBluetoothEnabled"))
        // With BLUETOOTH_CONNECT granted the adapter is enabled directly.
        assertTrue(side.adapter.isEnabled)
    }

    /** The settings screens started and the device facts read. */
    @Test
    fun settingsScreensAndDeviceFacts() {
        val pkg = "package:com.garderex.qiqi_flutter"
        assertEquals(Reply("success", null), bt("openBluetoothSettings"))
        assertEquals(Reply("success", true), bt("openBackgroundDataSettings"))
        assertEquals(Reply("success", true), bt("openBatteryOptimizationSettings"))
        // With no manufacturer set, the auto-start fallback is the app details screen, reported as
        // OEM_AUTOSTART.
        assertEquals(Reply("success", "OEM_AUTOSTART"), bt("openAutoStartSettings"))
        assertEquals(
            listOf(
                "  activity started android.settings.BLUETOOTH_SETTINGS",
                "  activity started android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS  $pkg",
                "  activity started android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS  $pkg",
                "  activity started android.settings.APPLICATION_DETAILS_SETTINGS  $pkg",
            ),
            printedSince("  activity"),
        )
        side.run("phone Xiaomi")
        assertEquals(Reply("success", "Xiaomi"), bt("getManufacturer"))
        assertEquals(Reply("success", "请在打开的页面中找到本应用，开启「自启动」。"), bt("getAutoStartGuideText"))
        bt("openAutoStartSettings")
        // For Xiaomi the component of the auto-start manager activity is started instead.
        assertEquals(listOf("  activity started  com.miui.permcenter.autostart.AutoStartManagementActivity"), printedSince("  activity"))

        assertEquals(Reply("success", false), bt("isIgnoringBatteryOptimizations"))
        // The reply follows PowerManager's battery-optimization exemption for this package.
        shadowOf(side.context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(side.context.packageName, true)
        assertEquals(Reply("success", true), bt("isIgnoringBatteryOptimizations"))
        val cm = side.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        assertEquals(Reply("success", ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED), bt("getBackgroundDataRestrictionStatus"))
    }

    /** Auto-start candidates by brand: the first matching family wins; unknown brands get none. */
    @Test
    fun autoStartCandidatesByBrand() {
        // Sets the build brand and manufacturer, then reads the package of the first auto-start
        // candidate, or null when there is none.
        fun firstFor(brand: String, manufacturer: String = brand): String? {
            ShadowBuild.setBrand(brand)
            ShadowBuild.setManufacturer(manufacturer)
            return AutoStartHelper.getAutoStartCandidates().firstOrNull()?.pkg
        }
        // The brand is matched trimmed and ignoring case, and HONOR falls in the Huawei family.
        assertEquals("com.huawei.systemmanager", firstFor(" HONOR "))
        // The brand alone picks the family even when the manufacturer differs.
        assertEquals("com.miui.securitycenter", firstFor("Redmi", "Other"))
        assertEquals("com.coloros.safecenter", firstFor("OnePlus"))
        assertEquals("com.vivo.permissionmanager", firstFor("iQOO"))
        // The manufacturer picks the family when the brand is not known.
        assertEquals("com.meizu.safe", firstFor("generic", "Meizu"))
        assertEquals("com.samsung.android.lool", firstFor("samsung"))
        assertNull(firstFor("Pixel"))
    }

    /** The wake target is saved trimmed (the address upper-cased), read and cleared; a name is required. */
    @Test
    fun wakeTargetIsSavedReadAndCleared() {
        // A target without a name is refused and nothing is saved.
        assertEquals(Reply("error", "INVALID_ARG", "name is required"), bt("setWakeTargetDevice", mapOf("mac" to "00:11:22:33:44:55")))
        assertEquals(Reply("success", null), bt("getWakeTargetDevice"))
        // The address is saved trimmed and upper-cased, and the name trimmed.
        assertEquals(Reply("success", null), bt("setWakeTargetDevice", mapOf("mac" to " 00:11:22:33:44:aa ", "name" to " QIQI ")))
        assertEquals(Reply("success", mapOf("mac" to "00:11:22:33:44:AA", "name" to "QIQI")), bt("getWakeTargetDevice"))
        assertEquals(Reply("success", null), bt("clearWakeTargetDevice"))
        assertEquals(Reply("success", null), bt("getWakeTargetDevice"))
    }
}
