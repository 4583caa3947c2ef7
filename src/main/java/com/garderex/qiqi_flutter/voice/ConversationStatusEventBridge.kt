/*
 * Sends conversation status updates to the attached Flutter event sink on the main thread. Code
 * and label are always present, and the optional fields are added only when they are not blank.
 * Events emitted while no sink is attached are lost.
 */
package com.garderex.qiqi_flutter.voice

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

object ConversationStatusEventBridge {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile, so a sink set on one thread is seen by the posts that run on the main thread.
     */
    @Volatile
    private var sink: EventChannel.EventSink? = null

    fun attach(eventSink: EventChannel.EventSink?) {
        sink = eventSink
    }

    fun detach() {
        sink = null
    }

    fun emit(
        code: String,
        label: String,
        rawState: String? = null,
        transcript: String? = null,
        transcriptRole: String? = null,
    ) {
        val payload = mutableMapOf<String, Any>(
            "code" to code,
            "label" to label,
        )
        if (!rawState.isNullOrBlank()) {
            payload["rawState"] = rawState
        }
        if (!transcript.isNullOrBlank()) {
            payload["transcript"] = transcript
        }
        if (!transcriptRole.isNullOrBlank()) {
            payload["transcriptRole"] = transcriptRole
        }
        mainHandler.post {
            sink?.success(payload)
        }
    }
}
