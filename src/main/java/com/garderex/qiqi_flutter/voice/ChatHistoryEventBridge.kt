/*
 * Forwards role-update notices to the attached Flutter event sink, posting each send to the main
 * thread; with no sink attached, events are dropped.
 */
package com.garderex.qiqi_flutter.voice

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

object ChatHistoryEventBridge {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var sink: EventChannel.EventSink? = null

    fun attach(eventSink: EventChannel.EventSink?) {
        sink = eventSink
    }

    fun detach() {
        sink = null
    }

    fun emitRoleUpdated(roleId: String, updatedAtMs: Long) {
        val payload = mapOf(
            "roleId" to roleId,
            "updatedAtMs" to updatedAtMs,
        )
        // The sink is read when the post runs, not when emit is called.
        mainHandler.post {
            sink?.success(payload)
        }
    }
}
