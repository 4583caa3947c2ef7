/*
 * Links the Flutter event channel's listen and cancel calls to attaching and detaching the shared
 * status bridge sink.
 */
package com.garderex.qiqi_flutter.voice

import io.flutter.plugin.common.EventChannel

class ConversationStatusStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        ConversationStatusEventBridge.attach(events)
    }

    override fun onCancel(arguments: Any?) {
        ConversationStatusEventBridge.detach()
    }
}
