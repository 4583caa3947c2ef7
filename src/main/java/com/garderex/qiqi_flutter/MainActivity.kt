/*
 * Hosts the Flutter UI and, when the engine is configured, connects each native capability handler
 * to a named platform channel. The two Bluetooth handlers are built with the application context
 * but also get the activity, so they can start activity-based requests. The speech handler serves
 * both a method channel and the chat-history event stream. Activity results are offered to the
 * Bluetooth handler first, then to the companion handler, and only results neither claims reach
 * the superclass. On destroy, each handler that was created is released, and teardown still works
 * if configuration never ran.
 */
package com.garderex.qiqi_flutter

import android.content.Intent
import com.garderex.qiqi_flutter.capabilities.AudioChannelHandler
import com.garderex.qiqi_flutter.capabilities.BluetoothChannelHandler
import com.garderex.qiqi_flutter.capabilities.CompanionClassicBluetoothHandler
import com.garderex.qiqi_flutter.capabilities.SpeechSdkChannelHandler
import com.garderex.qiqi_flutter.voice.ConversationStatusStreamHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private lateinit var audioHandler: AudioChannelHandler
    private lateinit var bluetoothHandler: BluetoothChannelHandler
    private lateinit var companionHandler: CompanionClassicBluetoothHandler
    private lateinit var speechSdkHandler: SpeechSdkChannelHandler
    private lateinit var conversationStatusStreamHandler: ConversationStatusStreamHandler

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        audioHandler = AudioChannelHandler(this)
        bluetoothHandler = BluetoothChannelHandler(applicationContext)
        // The activity given here is released by detachActivity in onDestroy, so the handler does
        // not keep it after the activity is gone.
        bluetoothHandler.attachActivity(this)
        companionHandler = CompanionClassicBluetoothHandler(applicationContext)
        companionHandler.attachActivity(this)
        speechSdkHandler = SpeechSdkChannelHandler(this)
        conversationStatusStreamHandler = ConversationStatusStreamHandler()

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AUDIO_CHANNEL)
            .setMethodCallHandler(audioHandler)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BLUETOOTH_CHANNEL)
            .setMethodCallHandler(bluetoothHandler)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CLASSIC_BLUETOOTH_CHANNEL)
            .setMethodCallHandler(companionHandler)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SPEECH_SDK_CHANNEL)
            .setMethodCallHandler(speechSdkHandler)
        // The same speech handler instance backs both this stream and the speech method channel,
        // so calls and chat-history events go through one object.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHAT_HISTORY_EVENTS_CHANNEL)
            .setStreamHandler(speechSdkHandler)

        // 隐私协议展示后由 Flutter 主动初始化 Bugly。
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BUGLY_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "initializeBugly" -> {
                        (application as? QiqiFlutterApplication)?.initializeBuglyFromFlutter()
                        // Replies true even when the application is not a QiqiFlutterApplication
                        // or Bugly fails to start, so Dart learns nothing about the outcome from
                        // this result.
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CONVERSATION_STATUS_EVENTS_CHANNEL)
            .setStreamHandler(conversationStatusStreamHandler)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A handler that returns true has consumed the result. The isInitialized guard stops a
        // lateinit read from throwing if a result arrives before configureFlutterEngine has
        // assigned the handler.
        if (::bluetoothHandler.isInitialized && bluetoothHandler.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        if (::companionHandler.isInitialized && companionHandler.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Every release step is guarded because reading an unassigned lateinit field throws, which
        // would happen if the activity is destroyed before the engine is configured.
        if (::audioHandler.isInitialized) {
            audioHandler.dispose()
        }
        if (::companionHandler.isInitialized) {
            companionHandler.detachActivity()
        }
        if (::bluetoothHandler.isInitialized) {
            // Bluetooth detaches from the activity before it is disposed, which reverses the
            // attach-then-use order set up during configuration.
            bluetoothHandler.detachActivity()
        }
        if (::bluetoothHandler.isInitialized) {
            bluetoothHandler.dispose()
        }
        if (::speechSdkHandler.isInitialized) {
            speechSdkHandler.dispose()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * These strings must match the channel names used on the Dart side exactly, or calls and
         * events find no handler.
         */
        private const val AUDIO_CHANNEL = "com.garderex.qiqi/audio"
        private const val BLUETOOTH_CHANNEL = "com.garderex.qiqi/bluetooth"
        private const val BUGLY_CHANNEL = "com.garderex.qiqi/bugly"
        private const val CHAT_HISTORY_EVENTS_CHANNEL = "com.garderex.qiqi/chat_history_events"
        private const val CLASSIC_BLUETOOTH_CHANNEL = "com.garderex.qiqi/classic_bluetooth"
        private const val CONVERSATION_STATUS_EVENTS_CHANNEL = "com.garderex.qiqi/conversation_status_events"
        private const val SPEECH_SDK_CHANNEL = "com.garderex.qiqi/speech_sdk"
    }
}
