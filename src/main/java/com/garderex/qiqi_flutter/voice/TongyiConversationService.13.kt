/*
 * Runs as an Android service that turns conversation events into final user and assistant
 * transcripts, reports each as a status update and appends it to a per-character stored chat
 * history. Each event's JSON response is parsed into text plus a finished flag, and only finished,
 * non-blank, non-repeated text is passed on. A companion reference exposes the service to other
 * code. User speech also cancels a retry runnable posted on the main-thread handler.
 */
package com.garderex.qiqi_flutter.voice

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alibaba.ty.conv.ConvEvent
import com.garderex.qiqi_flutter.R
import java.util.UUID
import org.json.JSONObject

class TongyiConversationService : Service() {

    companion object {
        /**
         * Volatile so a value written on one thread is seen by callers of getInstance on another;
         * it reads null while unset.
         */
        @Volatile
        private var instance: TongyiConversationService? = null

        fun getInstance(): TongyiConversationService? = instance
    }

    private var currentCharacterId: String? = null
    /**
     * Together with lastCapturedText, this holds the last accepted role and text pair. An exact
     * repeat is dropped, but a role change lets the same text through, so user "hi" followed by
     * assistant "hi" are both kept.
     */
    private var lastCapturedRole: String? = null
    private var lastCapturedText: String? = null
    private var lastUserSpeechAtMs: Long = 0L
    private var pendingHuaweiScoInputRetry: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private fun buildNotification(content: String): Notification {
        return NotificationCompat.Builder(this, "tongyi_conversation")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("QIQI Voice")
            .setContentText(content)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * ANDROID_ID is used when present; otherwise a dash-free random UUID is returned, which
     * differs on every call.
     */
    private fun getStableDeviceId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString().replace("-", "")
    }

    private fun captureConversationMessage(event: ConvEvent, isUser: Boolean) {
        val detail = parseTextDetail(event.response) ?: return
        val text = detail.text.trim()
        // Partial results with finished false are skipped, so only completed utterances are
        // reported and stored.
        if (text.isBlank() || !detail.finished) return
        val role = if (isUser) "user" else "assistant"
        // Skip a repeat of the last captured message
        if (lastCapturedRole == role && lastCapturedText == text) return
        lastCapturedRole = role
        lastCapturedText = text
        if (isUser) {
            lastUserSpeechAtMs = System.currentTimeMillis()
            // Any retry still queued on the main handler is removed once user speech arrives, and
            // the field is cleared so it is not removed twice.
            pendingHuaweiScoInputRetry?.let { mainHandler.removeCallbacks(it) }
            pendingHuaweiScoInputRetry = null
        }
        Log.d("TongyiConversationSvc", "captureConversationMessage role=$role len=${text.length} text=${text.take(120)}")
        emitConversationStatus(
            type = if (isUser) "user_transcript" else "assistant_transcript",
            text = if (isUser) "正在听你说" else "正在回复中",
            transcript = text,
            role = role
        )
        val userId = TongyiSessionStore.current()?.userId.orEmpty()
        // A null or blank character id falls back to the fixed default key.
        val characterId = currentCharacterId?.takeIf { it.isNotBlank() } ?: "char_rec_default"
        // The whole history is loaded and the new message appended, then the full list is saved
        // back, so each call reads, modifies and writes the history.
        val current = historyRepository.loadRoleHistory(userId, characterId)
        val updated = current.messages + StoredChatMessage(
            id = "${event.roundId ?: ""}-${System.currentTimeMillis()}-${if (isUser) "u" else "a"}",
            isUser = isUser,
            text = text,
            timestamp = System.currentTimeMillis()
        )
        historyRepository.saveRoleHistory(userId, characterId, updated)
    }

    private fun parseTextDetail(raw: String?): ParsedTextDetail? {
        if (raw.isNullOrBlank()) return null
        return try {
            val output = JSONObject(raw).optJSONObject("payload")?.optJSONObject("output") ?: return null
            val text = output.optString("text", "")
            // A missing finished field counts as true, so such a response is treated as final.
            if (text.isBlank()) null else ParsedTextDetail(text, output.optBoolean("finished", true))
        } catch (_: Exception) {
            null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private data class ParsedTextDetail(val text: String, val finished: Boolean)

    private data class Pcm16Stats(
        val samples: Int,
        val rms: Int,
        val peak: Int,
        val zeroPercent: Int,
        val nearSilent: Boolean
    )

    private data class ErrorClassification(
        val code: String,
        val label: String,
        val shouldReconnect: Boolean = false
    )

    private enum class RecorderProfile(
        val audioSource: Int,
        val useInternalAec: Boolean
    ) {
        /**
         * Only COMMUNICATION turns on internal AEC. MEDIA_FALLBACK uses the same VOICE_RECOGNITION
         * source as HUAWEI_VOICE_RECOGNITION.
         */
        COMMUNICATION(MediaRecorder.AudioSource.VOICE_COMMUNICATION, true),
        HUAWEI_VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION, false),
        HUAWEI_MIC(MediaRecorder.AudioSource.MIC, false),
        HUAWEI_DEFAULT(MediaRecorder.AudioSource.DEFAULT, false),
        MEDIA_FALLBACK(MediaRecorder.AudioSource.VOICE_RECOGNITION, false)
    }

    private enum class HuaweiScoInputExperiment {
        VOICE_COMMUNICATION,
        VOICE_RECOGNITION,
        MIC,
        DEFAULT
    }
}
