/*
 * Stand-in for the cloud dialog SDK's MultiModalDialog. The remote dialog service is not rebuilt
 * and nothing is sent over the network. start() answers on the main looper: success, ready to
 * speak and a LISTENING state when the endpoint is a ws:// or wss:// URL, otherwise a failed start
 * with a WebSocket connect error. sendAudioData counts non-silent PCM (16 kHz, 16-bit mono); after
 * every full second (32,000 bytes) it reports a human-speaking and a responding event whose text
 * says how much audio it has received, and sends that second back as synthesized speech. The model,
 * dialog timeout, request parameters, echo-cancellation flag, heartbeat, reference audio and
 * response start/end are accepted and not acted on. stop() and destroy() end all further callbacks.
 */
package com.velriria.multimodal_dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.TYError
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONObject

class MultiModalDialog(
    context: Context,
    private val endpoint: String,
    chainMode: Constant.ChainMode,
    workspaceId: String,
    appId: String,
    dialogMode: Constant.DialogMode,
) {
    companion object {
        @JvmStatic
        var wsUseInternalAEC = false

        /** One second of 16 kHz 16-bit mono PCM. */
        private const val BYTES_PER_SECOND = 32000
        /** A chunk whose samples all stay within this amplitude counts as silent. */
        private const val SILENT_AMPLITUDE = 8
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: IDialogCallback? = null
    @Volatile
    private var started = false
    @Volatile
    private var stopped = false
    private val pendingAudio = ByteArrayOutputStream()
    private var receivedBytes = 0L
    private var round = 0

    fun setModel(model: String) = Unit

    fun setDialogTimeout(timeoutMs: Int) = Unit

    fun createConversation(params: MultiModalRequestParam, callback: IDialogCallback) {
        this.callback = callback
    }

    fun start(token: String, extra: String, taskId: String) {
        val reachable = endpoint.startsWith("ws://", ignoreCase = true) || endpoint.startsWith("wss://", ignoreCase = true)
        started = reachable
        mainHandler.post {
            val target = callback ?: return@post
            if (stopped) return@post
            if (reachable) {
                target.onStartResult(true, null)
                target.onReadyToSpeech()
                target.onConvStateChangedCallback(ConvConstants.DialogState.LISTENING)
            } else {
                target.onStartResult(false, TYError(1003, "WebSocket connect failed: endpoint is not a ws:// or wss:// URL: $endpoint"))
            }
        }
    }

    fun stop() {
        stopped = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun destroy() {
        stop()
        callback = null
        synchronized(pendingAudio) { pendingAudio.reset() }
    }

    fun sendAudioData(data: ByteArray) {
        if (!started || stopped || isSilent(data)) return
        synchronized(pendingAudio) {
            pendingAudio.write(data, 0, data.size)
            while (pendingAudio.size() >= BYTES_PER_SECOND) {
                val buffered = pendingAudio.toByteArray()
                val second = buffered.copyOfRange(0, BYTES_PER_SECOND)
                pendingAudio.reset()
                pendingAudio.write(buffered, BYTES_PER_SECOND, buffered.size - BYTES_PER_SECOND)
                receivedBytes += BYTES_PER_SECOND
                round += 1
                echo(second, receivedBytes, round.toString())
            }
        }
    }

    fun sendHearBeat() = Unit

    fun sendRefData(data: ByteArray) = Unit

    fun sendResponseStarted() = Unit

    fun sendResponseEnded() = Unit

    private fun echo(second: ByteArray, totalBytes: Long, roundId: String) {
        val seconds = String.format(Locale.ROOT, "%.1f", totalBytes.toDouble() / BYTES_PER_SECOND)
        mainHandler.post {
            val target = callback ?: return@post
            if (stopped) return@post
            target.onConvEventCallback(
                ConvEvent(ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL, textResponse("sent $seconds s of audio"), roundId),
            )
            target.onConvEventCallback(
                ConvEvent(ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL, textResponse("received $seconds s of audio"), roundId),
            )
            target.onSynthesizedSpeech(second)
        }
    }

    private fun textResponse(text: String): String {
        val output = JSONObject().put("text", text).put("finished", true)
        return JSONObject().put("payload", JSONObject().put("output", output)).toString()
    }

    private fun isSilent(data: ByteArray): Boolean {
        for (i in 0 until data.size / 2) {
            val sample = (data[i * 2 + 1].toInt() shl 8) or (data[i * 2].toInt() and 0xFF)
            if (kotlin.math.abs(sample) > SILENT_AMPLITUDE) return false
        }
        return true
    }
}
