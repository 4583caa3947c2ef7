/*
 * Stand-in for the Flutter embedding's EventChannel: registers a stream handler under the channel
 * name; the Dart side's listen reaches it through the messenger with a sink for the events.
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }
}
