package com.garderex.qiqi_flutter

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.app.ActivityManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothHeadset
import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBuild
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric creates QiqiFlutterApplication and MainActivity from the manifest, then
 * the lines of the file named by -Dapp.calls are acted as the Dart side and the user would:
 * `mvn test -Dtest=AppStart -Dapp.calls=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = DartSide.start()
        System.getProperty("app.calls")?.takeIf { it.isNotBlank() }?.let { path ->
            File(path).forEachLine { app.run(it) }
        }
        app.stop()
    }
}

/** The adapter while the system refuses to start a discovery (`discovery refused`). */
class BusyBluetoothAdapter : ShadowBluetoothAdapter() {
    var refused = false
    override fun startDiscovery(): Boolean = !refused && super.startDiscovery()
}

/** A reply as the Dart side receives it. */
data class Reply(val kind: String, val value: Any? = null, val message: String? = null) {
    override fun toString() = when (kind) {
        "success" -> "success ${show(value)}"
        "error" -> "error $value $message"
        else -> kind
    }
}

fun show(value: Any?): String = when (value) {
    is ByteArray -> "bytes[${value.size}]"
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
    is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
    else -> value.toString()
}

/**
 * The host's part: the Dart side's calls and listens, the user's grants and answers, and what
 * Android does between them (services created and given their intents, found devices during a
 * discovery, screens and notifications shown).
 */
class DartSide(val controller: ActivityController<MainActivity>, private val out: (String) -> Unit) {
    val activity: MainActivity get() = controller.get()
    val context: Context = activity.application
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = mutableListOf<Pair<String, Any?>>()
    val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private val shownNotifications = HashMap<Int, String>()
    private val pendingFound = mutableListOf<Intent>()
    private var discoveryEndsAt: Long? = null
    private val bondStates = HashMap<String, Int>()
    private val bondAnswers = HashMap<String, Int>()
    private val profileProxies = LinkedHashMap<Int, BluetoothProfile>()
    private val bluetoothAudio = HashMap<String, AudioDeviceInfo>()
    private var finishShown = false
    private var headsetCallAudio: AudioDeviceInfo? = null
    private var lastCommunicationDevice: AudioDeviceInfo? = null
    private var scoUp = false

    init {
        // The phone's audio service, which the app asks to start and stop the headset's call audio.
        val service = Class.forName("android.media.IAudioService")
        val phone = ReflectionHelpers.callStaticMethod<Any>(AudioManager::class.java, "getService").let {
            // An earlier start's hand-on is taken off again.
            ((if (Proxy.isProxyClass(it.javaClass)) Proxy.getInvocationHandler(it) else null) as? PhoneAudioService)?.phone ?: it
        }
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService",
            Proxy.newProxyInstance(service.classLoader, arrayOf(service), PhoneAudioService(phone, this)))
    }

    /** Hands each call on to the phone's audio service, and follows SCO starts and stops. */
    private class PhoneAudioService(val phone: Any, val side: DartSide) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            when (method.name) {
                "startBluetoothSco", "startBluetoothScoVirtualCall" -> side.followCallAudio(true)
                "stopBluetoothSco" -> side.followCallAudio(false)
            }
            return try { method.invoke(phone, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
        }
    }

    /**
     * The headset's call audio (SCO): available off call while a headset is connected; it comes up
     * when the app makes that headset's SCO device its communication device or starts SCO ([start]
     * true), and goes down when the app clears the device, stops SCO or the headset goes; while it
     * is up the audio tracks play on the headset.
     */
    @Synchronized
    fun followCallAudio(start: Boolean? = null) {
        val audio = context.getSystemService(AudioManager::class.java)
        val headset = bluetoothAudio.entries.firstOrNull { it.key.startsWith("${BluetoothProfile.HEADSET} ") }?.value
        if (headset !== headsetCallAudio) {
            shadowOf(audio).setIsBluetoothScoAvailableOffCall(headset != null)
            headsetCallAudio = headset
        }
        val chosen = audio.communicationDevice
        var up = scoUp
        if (chosen !== lastCommunicationDevice) {
            if (chosen != null && chosen === headset) up = true
            else if (lastCommunicationDevice != null && lastCommunicationDevice === headset) up = false
            lastCommunicationDevice = chosen
        }
        up = headset != null && (start ?: up)
        if (up == scoUp) return
        scoUp = up
        audio.isBluetoothScoOn = up
        ShadowAudioTrack.setRoutedDevice(headset.takeIf { up })
    }

    val adapter: BluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Sends a method call and lets Android run until it is answered, for at most [maxMs] of clock. */
    fun call(channel: String, method: String, arguments: Any? = null, maxMs: Long = 20_000): Reply? {
        var reply: Reply? = null
        var waiting = true
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", errorCode, errorMessage))
            override fun notImplemented() = answer(Reply("notImplemented"))
            private fun answer(r: Reply) {
                if (reply != null || !waiting) out("  late reply to $method: $r") else reply = r
            }
        }
        if (!messenger.send(channel, MethodCall(method, arguments), result)) {
            return Reply("error", "MissingPluginException", "No handler on $channel").also { out("  $it") }
        }
        var waited = 0L
        while (true) {
            settle()
            if (reply != null || waited >= maxMs) break
            advance(10)
            waited += 10
        }
        waiting = false
        out("  ${reply ?: "pending (no reply after $waited ms)"}")
        return reply
    }

    fun listen(channel: String) {
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(channel to event)
                out("  event $channel ${show(event)}")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                out("  event-error $channel $errorCode $errorMessage")
            override fun endOfStream() = out("  end of stream $channel")
        }
        if (!messenger.listen(channel, null, sink)) out("  no stream handler on $channel")
        settle()
    }

    /** Lets [ms] of clock pass on the main looper. */
    fun letTimePass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 20)
            advance(step)
            left -= step
            settle()
        }
    }

    private fun advance(ms: Long) {
        Thread.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs what Android would run now: the main looper, started and stopped services, discovery. */
    fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            val app = shadowOf(activity.application)
            while (true) {
                val intent = app.nextStartedService ?: break
                val cls = Class.forName(intent.component!!.className)
                @Suppress("UNCHECKED_CAST")
                val sc = services.getOrPut(cls) {
                    out("  service created ${cls.simpleName}")
                    Robolectric.buildService(cls as Class<Service>, intent).create()
                }
                sc.withIntent(intent).startCommand(0, 1)
            }
            while (true) {
                val intent = app.nextStoppedService ?: break
                destroy(Class.forName(intent.component!!.className))
            }
            services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { destroy(it.key) }
            // ActivityManager lists the app's own running services, as Android does for its caller.
            shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(services.keys.map { cls ->
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, cls); started = true }
            })
            while (true) {
                val intent = app.nextStartedActivity ?: break
                out("  activity started ${intent.action ?: ""} ${intent.component?.className ?: ""} ${intent.data ?: ""}".trimEnd())
            }
            if (pendingFound.isNotEmpty() && adapter.isDiscovering) {
                pendingFound.forEach { context.sendBroadcast(it) }
                pendingFound.clear()
            }
            actBluetooth()
            shadowOf(Looper.getMainLooper()).idle()
        }
        showNotifications()
    }

    /**
     * The device's Bluetooth part between steps: a discovery ends by itself after about 12.8 s and
     * every stopped discovery is broadcast; the bond changes of the devices the lines made are
     * broadcast, a bond request is answered (bonded unless `bondresult` staged another answer) and
     * the bonded list follows; the headset and A2DP proxies the app asks for list the connected
     * devices, whose profile states and audio devices (SCO for calls, A2DP output) follow them.
     */
    private fun actBluetooth() {
        val bt = shadowOf(adapter)
        val endsAt = discoveryEndsAt
        if (adapter.isDiscovering && endsAt == null) discoveryEndsAt = SystemClock.uptimeMillis() + 12_800
        if (adapter.isDiscovering && endsAt != null && SystemClock.uptimeMillis() >= endsAt) adapter.cancelDiscovery()
        if (endsAt != null && !adapter.isDiscovering) {
            discoveryEndsAt = null
            context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        }
        for ((address, last) in bondStates.entries.toList()) {
            val device = adapter.getRemoteDevice(address)
            var state = device.bondState
            if (state == last) continue
            var previous = last
            if (last == BluetoothDevice.BOND_NONE && state == BluetoothDevice.BOND_BONDED) {
                // The app asked for a bond (the shadow bonds at once): the device answers now.
                previous = BluetoothDevice.BOND_BONDING
                state = bondAnswers.remove(address) ?: BluetoothDevice.BOND_BONDED
                shadowOf(device).setBondState(state)
            }
            bondStates[address] = state
            shadowOf(device).setCreatedBond(true)
            bt.setBondedDevices(adapter.bondedDevices.orEmpty().filter { it.address != address }.toSet() +
                listOfNotNull(device.takeIf { state == BluetoothDevice.BOND_BONDED }))
            context.sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
            )
        }
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        val connected = HashMap<String, BluetoothDevice>()
        for ((profile, proxy) in profileProxies) {
            // closeProfileProxy drops a proxy from the shadow; the device hands out its proxy again.
            if (!bt.hasActiveProfileProxy(profile)) bt.setProfileProxy(profile, proxy)
            val devices = proxy.connectedDevices
            bt.setProfileConnectionState(profile, if (devices.isEmpty()) BluetoothProfile.STATE_DISCONNECTED else BluetoothProfile.STATE_CONNECTED)
            devices.forEach { connected["$profile ${it.address}"] = it }
        }
        for (key in bluetoothAudio.keys - connected.keys) {
            val info = bluetoothAudio.remove(key)!!
            audio.removeOutputDevice(info, true)
            audio.removeAvailableCommunicationDevice(info, true)
        }
        for ((key, device) in connected) if (key !in bluetoothAudio) {
            val sco = key.startsWith("${BluetoothProfile.HEADSET} ")
            val info = AudioDeviceInfoBuilder.newBuilder()
                .setType(if (sco) AudioDeviceInfo.TYPE_BLUETOOTH_SCO else AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
            val port = ReflectionHelpers.getField<Any>(info, "mPort")
            ReflectionHelpers.setField(port, "mName", device.name ?: "")
            ReflectionHelpers.setField(port, "mAddress", device.address)
            audio.addOutputDevice(info, true)
            if (sco) audio.addAvailableCommunicationDevice(info, true)
            bluetoothAudio[key] = info
        }
        followCallAudio()
    }

    private fun destroy(cls: Class<*>) {
        services.remove(cls)?.let {
            it.destroy()
            out("  service destroyed ${cls.simpleName}")
        }
    }

    private fun showNotifications() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val seen = HashSet<Int>()
        for (n in shadowOf(nm).activeNotifications) {
            val extras = n.notification.extras
            val text = "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            seen.add(n.id)
            if (shownNotifications.put(n.id, text) != text) out("  notification ${n.id}: $text")
        }
        shownNotifications.keys.retainAll(seen)
    }

    fun device(address: String, name: String? = null): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        if (name != null) shadowOf(device).setName(name)
        // A device near the phone accepts bond requests and removals (see actBluetooth).
        if (bondStates.putIfAbsent(device.address, device.bondState) == null) shadowOf(device).setCreatedBond(true)
        return device
    }

    /** Acts one line of a calls file. */
    fun run(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        out("> $text")
        val words = text.split(Regex("\\s+"), limit = 4)
        when (words[0]) {
            "call" -> call(words[1], words[2], words.getOrNull(3)?.let { decode(it) })
            "listen" -> listen(words[1])
            "grant" -> {
                shadowOf(activity.application).grantPermissions(*words.drop(1).joinToString(" ").split(" ").toTypedArray())
                settle()
            }
            "wait" -> letTimePass(words[1].toLong())
            "answer" -> {
                val started = shadowOf(activity).nextStartedActivityForResult
                    ?: shadowOf(activity).peekNextStartedActivityForResult()
                val code = if (words[1] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
                if (started == null) out("  no screen waits for an answer")
                else {
                    // The system's enable dialog turns Bluetooth on when the user allows it.
                    if (code == Activity.RESULT_OK && started.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) {
                        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
                    }
                    shadowOf(activity).receiveResult(started.intent, code, null)
                }
                settle()
            }
            "bluetooth" -> {
                shadowOf(adapter).setEnabled(words[1] == "on")
                shadowOf(adapter).setState(if (words[1] == "on") BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
                // The system's Settings app answers the enable request; an app reads the placeholder
                // local address Android gives apps.
                val enableRequest = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                if (context.packageManager.resolveActivity(enableRequest, 0) == null) {
                    val screen = ComponentName("com.android.settings", "com.android.settings.bluetooth.RequestPermissionActivity")
                    shadowOf(context.packageManager).addActivityIfNotPresent(screen)
                    shadowOf(context.packageManager).addIntentFilterForActivity(
                        screen, IntentFilter(enableRequest.action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
                }
                if (adapter.address == null) shadowOf(adapter).setAddress("02:00:00:00:00:00")
            }
            // `discovery refused|ok`: the system refuses (or again accepts) to start a discovery.
            "discovery" -> {
                // `discovery running`: another app's discovery is under way (it ends by itself, see actBluetooth).
                if (words[1] == "running") { adapter.startDiscovery(); settle(); return }
                val bt = shadowOf(adapter)
                val busy = bt as? BusyBluetoothAdapter ?: BusyBluetoothAdapter().also { copy ->
                    ShadowBluetoothAdapter::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
                        .forEach { it.isAccessible = true; it.set(copy, it.get(bt)) }
                    ReflectionHelpers.setField(adapter, "__robo_data__", copy)
                }
                busy.refused = words[1] == "refused"
            }
            // `phone <brand> [manufacturer]`: the phone's make, as Build reports it.
            "phone" -> {
                ShadowBuild.setBrand(words[1])
                ShadowBuild.setManufacturer(words.getOrNull(2) ?: words[1])
            }
            "bonded" -> {
                val (address, name, majorClass) = text.split(Regex("\\s+")).drop(1)
                val device = device(address, name)
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
                bondStates[device.address] = BluetoothDevice.BOND_BONDED
                shadowOf(device).setBluetoothClass(bluetoothClass(majorClass.toInt()))
                shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            }
            "found" -> {
                val p = text.split(Regex("\\s+")).drop(1)
                val device = device(p[0], p[1])
                val le = p.getOrNull(4) == "le"
                shadowOf(device).setType(if (le) BluetoothDevice.DEVICE_TYPE_LE else BluetoothDevice.DEVICE_TYPE_CLASSIC)
                shadowOf(device).setBluetoothClass(bluetoothClass(p[2].toInt()))
                pendingFound.add(
                    Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_CLASS, bluetoothClass(p[2].toInt()))
                        .putExtra(BluetoothDevice.EXTRA_RSSI, p[3].toShort())
                )
            }
            "connected" -> {
                val profile = when (words[1]) {
                    "a2dp" -> BluetoothProfile.A2DP
                    "gatt" -> BluetoothProfile.GATT
                    else -> BluetoothProfile.HEADSET
                }
                // A GATT link (the app's own BLE client) is what BluetoothManager lists.
                if (profile == BluetoothProfile.GATT) {
                    shadowOf(context.getSystemService(BluetoothManager::class.java))
                        .addDevice(profile, BluetoothProfile.STATE_CONNECTED, device(words[2]))
                    return
                }
                if (profileProxies.isEmpty()) {
                    profileProxies[BluetoothProfile.HEADSET] = Shadow.newInstanceOf(BluetoothHeadset::class.java)
                    profileProxies[BluetoothProfile.A2DP] = Shadow.newInstanceOf(BluetoothA2dp::class.java)
                }
                when (val proxy = profileProxies[profile]) {
                    is BluetoothHeadset -> shadowOf(proxy).addConnectedDevice(device(words[2]))
                    is BluetoothA2dp -> shadowOf(proxy).addDevice(device(words[2]), BluetoothProfile.STATE_CONNECTED)
                }
                settle()
            }
            "bondresult" -> {
                val device = device(words[1])
                val state = if (words[2] == "bonded") BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
                // An unbonded device gives this answer to the app's next bond request; a bonded one
                // changes now. Either way the change is broadcast.
                if (device.bondState == BluetoothDevice.BOND_NONE) bondAnswers[device.address] = state
                else shadowOf(device).setBondState(state)
                settle()
            }
            "broadcast" -> {
                val action = when (words[1]) {
                    "acl_connected" -> BluetoothDevice.ACTION_ACL_CONNECTED
                    else -> BluetoothDevice.ACTION_ACL_DISCONNECTED
                }
                val rest = text.split(Regex("\\s+"), limit = 4)
                context.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(rest[2], rest.getOrNull(3))))
                settle()
            }
            // `media <path> <ms>`: Android's media framework can play that file, lasting ms.
            "media" -> ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(words[1]), ShadowMediaPlayer.MediaInfo(words[2].toInt(), 0))
            else -> out("  unknown line")
        }
        // What the user sees when the app closes its screen.
        if (activity.isFinishing && !finishShown) {
            finishShown = true
            out("  activity finished ${activity.javaClass.name}")
        }
    }

    fun stop() {
        controller.pause().stop().destroy()
        services.keys.toList().forEach { destroy(it) }
    }

    companion object {
        /** Creates the activity as Android does and prints the channels it registered. */
        fun start(out: (String) -> Unit = ::println): DartSide {
            ShadowBluetoothDevice.reset()
            // The microphone: a quiet room, read in real time (16 kHz mono 16-bit is 32 bytes a ms).
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(sizeInBytes / 32L)
                    audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                    return sizeInBytes
                }
            })
            val side = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup(), out)
            out("application ${side.context.javaClass.name}")
            side.messenger.handlers.forEach { (name, handler) -> out("channel $name ${handler.javaClass.simpleName.substringBefore("$$")}") }
            return side
        }

        fun bluetoothClass(deviceClass: Int): BluetoothClass = ReflectionHelpers.callConstructor(
            BluetoothClass::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, deviceClass)
        )

        /** JSON objects and arrays become Map and List; "hex:..." becomes a ByteArray. */
        fun decode(json: String): Any? = convert(JSONArray("[$json]").get(0))

        private fun convert(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
            JSONObject.NULL -> null
            is String -> if (value.startsWith("hex:")) hexBytes(value.removePrefix("hex:")) else value
            else -> value
        }

        fun hexBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
