/*
 * Stand-in for the Flutter embedding's BinaryMessenger, which no reachable registry serves. The
 * real one carries encoded messages between the Dart side and the platform; this one keeps the
 * handler set on each channel name, and DartMessenger delivers the Dart side's calls to them.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: Any?)
}

/** The engine's messenger: the handlers by channel name, and the Dart side's way to reach them. */
class DartMessenger : BinaryMessenger {
    val handlers = LinkedHashMap<String, Any>()

    override fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Delivers a method call as the Dart side sends one; false when the channel has no handler. As
     * in Flutter, an exception the handler throws becomes an "error" reply.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler ?: return false
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
        return true
    }

    /** Starts listening to an event channel as the Dart side does; false when it has no handler. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink): Boolean {
        val handler = handlers[channel] as? EventChannel.StreamHandler ?: return false
        handler.onListen(arguments, events)
        return true
    }
}
