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

    val adapter: BluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Sends a method call and lets Android run until it is answered, for at most [maxMs] of clock. */
    fun call(channel: String, method: String, arguments: Any? = null, maxMs: Long = 20_000): Reply? {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", errorCode, errorMessage))
            override fun notImplemented() = answer(Reply("notImplemented"))
            private fun answer(r: Reply) {
                if (reply != null) out("  late reply to $method: $r") else reply = r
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
            while (true) {
                val intent = app.nextStartedActivity ?: break
                out("  activity started ${intent.action ?: ""} ${intent.component?.className ?: ""} ${intent.data ?: ""}".trimEnd())
            }
            if (pendingFound.isNotEmpty() && adapter.isDiscovering) {
                pendingFound.forEach { context.sendBroadcast(it) }
                pendingFound.clear()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        showNotifications()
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
                else shadowOf(activity).receiveResult(started.intent, code, null)
                settle()
            }
            "bluetooth" -> {
                shadowOf(adapter).setEnabled(words[1] == "on")
                shadowOf(adapter).setState(if (words[1] == "on") BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
            }
            "bonded" -> {
                val (address, name, majorClass) = text.split(Regex("\\s+")).drop(1)
                val device = device(address, name)
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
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
                    else -> BluetoothProfile.HEADSET
                }
                shadowOf(adapter).setProfileConnectionState(profile, BluetoothProfile.STATE_CONNECTED)
                device(words[2])
            }
            "bondresult" -> {
                val device = device(words[1])
                val state = if (words[2] == "bonded") BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
                shadowOf(device).setBondState(state)
                context.sendBroadcast(
                    Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                )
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
