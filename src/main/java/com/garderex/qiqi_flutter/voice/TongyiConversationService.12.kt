/*
 * Builds the session parameters for a voice conversation and keeps this Android service in the
 * foreground while it runs. Request building reads the current character fields when it is called.
 * The prompt goes through JSON parsing, language normalization, a language instruction and a
 * localized role preamble, and becomes the bizParams prompt map. The user id is a hash tied to
 * both the device or saved user and the character. ensureForegroundStarted must run before
 * ensureMicrophoneForegroundType, because both rely on the foregroundStarted and
 * microphoneForegroundTypeGranted flags.
 */
package com.garderex.qiqi_flutter.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.ServiceCompat
import com.alibaba.ty.conv.ConvConstants
import com.velriria.multimodal_dialog.Constant
import com.velriria.multimodal_dialog.data.request.MultiModalRequestParam
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject

class TongyiConversationService : Service() {
    companion object {
        private const val TAG = "TongyiConversationSvc"
        private const val CHANNEL_ID = "tongyi_conversation"
        /**
         * The same id is used by startForeground and notify, so later updates replace the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 22001
        private const val PCM_SAMPLE_RATE = 16_000
        /**
         * TTS_SAMPLE_RATE is sent as the downstream sampleRate, while PCM_SAMPLE_RATE only appears
         * in the debug log here.
         */
        private const val TTS_SAMPLE_RATE = 48_000

        @Volatile
        private var instance: TongyiConversationService? = null

        /**
         * Returns the current value of the volatile field, which may be null.
         */
        fun getInstance(): TongyiConversationService? = instance

        /** Voice id prefixes that are passed through as downstream.voice. */
        private val REQUIRED_CONVERSATION_VOICE_PREFIXES = listOf(
            "cosyvoice-v3-flash-",
            "cosyvoice-v3.5-flash-"
        )
    }

    /**
     * Set once the first startForeground succeeds; later calls only refresh the notification text.
     */
    private var foregroundStarted = false
    /**
     * Stays false when the microphone type was refused and the service runs as mediaPlayback only;
     * ensureMicrophoneForegroundType retries while it is false.
     */
    private var microphoneForegroundTypeGranted = false

    /**
     * These defaults are used until other values are assigned; the id also feeds the hashed user
     * id.
     */
    private var currentCharacterId: String = "char_rec_default"
    private var currentCharacterName: String = "小强"
    private var currentCharacterLanguage: String = "中文"
    private var currentCharacterVoice: String = ""
    private var currentCharacterPrompt: String = "你是小强，一个友善、简洁的中文AI助手。用轻松自然的中文对话。"

    /**
     * Its value is sent as upStream.mode.
     */
    private var currentDialogMode: Constant.DialogMode = Constant.DialogMode.MULTI_MODAL

    /**
     * Every field is read at call time, so a character change only takes effect in parameters
     * built after that change.
     */
    private fun buildRequestParams(): MultiModalRequestParam {
        val stableDeviceId = getStableDeviceId()
        val tongyiUserId = buildTongyiMemoryUserId(stableDeviceId)

        // ASR post-processing: replace "1对1" with "一对一"
        val replaceWord = MultiModalRequestParam.UpStream.ReplaceWord().apply {
            target = "一对一"
            source = "1对1"
            matchMode = "partial"
        }

        // Reads the fields into locals once, so the prompt map is built from one consistent set of
        // values.
        val basePrompt = currentCharacterPrompt
        val characterName = currentCharacterName
        val characterLanguage = currentCharacterLanguage

        val userPromptParams: Map<String, String> = buildUserPromptParams(
            basePrompt = basePrompt,
            characterName = characterName,
            characterLanguage = characterLanguage
        )
        Log.d(TAG, "buildRequestParams userPromptParams=$userPromptParams tongyiUserId=$tongyiUserId upstreamPcmSampleRate=$PCM_SAMPLE_RATE downstreamTtsSampleRate=$TTS_SAMPLE_RATE")

        val bizParams = MultiModalRequestParam.BizParams.builder()
            .userPromptParams(userPromptParams)
            .build()

        val downStreamBuilder = MultiModalRequestParam.DownStream.builder()
            .sampleRate(TTS_SAMPLE_RATE)
        val rawVoice = currentCharacterVoice.trim()
        val adaptedVoice = when {
            // Only known voice formats are sent; anything else leaves downstream.voice unset.
            REQUIRED_CONVERSATION_VOICE_PREFIXES.any { rawVoice.startsWith(it) } -> rawVoice
            // For example, "cosyvoice-v3-flash-a" or "voice_a" passes unchanged, "longabc_v3"
            // matches the pattern, and "longabc_v2" or an empty string gives null.
            rawVoice.startsWith("voice_") || rawVoice.matches(Regex("^long[a-z0-9_]+_v3$", RegexOption.IGNORE_CASE)) -> rawVoice
            else -> null
        }

        if (!adaptedVoice.isNullOrEmpty()) {
            downStreamBuilder.voice(adaptedVoice)
        } else {
            Log.d(TAG, "buildRequestParams omit downstream.voice rawVoice=$rawVoice reason=unsupported-or-empty")
        }

        // The same stableDeviceId is sent as the device uuid and can also be the namespace of the
        // hashed user id.
        return MultiModalRequestParam.builder()
            .clientInfo(
                MultiModalRequestParam.ClientInfo.builder()
                    .device(MultiModalRequestParam.ClientInfo.Device.builder()
                        .uuid(stableDeviceId)
                        .build())
                    .userId(tongyiUserId)
                    .build()
            )
            .upStream(
                MultiModalRequestParam.UpStream.builder()
                    .mode(currentDialogMode.value)
                    .type("AudioAndVideo")
                    .asrPostProcessing(listOf(replaceWord))
                    .build()
            )
            .downStream(downStreamBuilder.build())
            .bizParams(bizParams)
            .build()
    }

    /**
     * Hashes "namespace:characterId" with SHA-256 and keeps the first 32 hex digits, giving "u_"
     * plus 32 characters. The same user and character always map to the same id, and each
     * character gets its own id. A saved session user id takes priority over the device id.
     */
    private fun buildTongyiMemoryUserId(stableDeviceId: String): String {
        val savedUserId = TongyiSessionStore.current()?.userId.orEmpty().trim()
        val characterId = currentCharacterId.ifBlank { "char_rec_default" }
        val namespace = if (savedUserId.isNotBlank()) savedUserId else stableDeviceId
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$namespace:$characterId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            .take(32)
        return "u_$digest"
    }

    /**
     * A JSON object prompt becomes its keys with non-blank optString values. For example,
     * {"avatar":"x","style":""} gives {avatar=x}. A blank prompt gives an empty map. Plain text,
     * invalid JSON, or an object with only blank values gives the whole text under "prompt".
     */
    private fun parsePromptParams(prompt: String): Map<String, String> {
        if (prompt.isBlank()) {
            return emptyMap()
        }

        // The JSONObject constructor throws on text that is not a JSON object, and getOrElse
        // catches that.
        return runCatching {
            val json = JSONObject(prompt)
            buildMap {
                json.keys().forEach { key ->
                    val value = json.optString(key)
                    if (value.isNotBlank()) {
                        put(key, value)
                    }
                }
            }.ifEmpty {
                mapOf("prompt" to prompt)
            }
        }.getOrElse {
            mapOf("prompt" to prompt)
        }
    }

    private fun buildUserPromptParams(
        basePrompt: String,
        characterName: String,
        characterLanguage: String,
    ): Map<String, String> {
        // Parsed keys go in first, and the entries below overwrite or extend them while keeping
        // insertion order.
        val params = LinkedHashMap<String, String>()
        params.putAll(parsePromptParams(basePrompt))

        val normalizedLanguage = normalizeLanguageTag(characterLanguage)
        val languageInstruction = buildLanguageInstruction(normalizedLanguage)
        val existingStyle = params["style"]?.trim().orEmpty()
        // The role text is chosen in this order: avatar, then prompt, then the whole trimmed
        // basePrompt. So a JSON prompt with neither key uses its raw JSON text as the role.
        val rawRoleSetting =
            params["avatar"]?.trim().takeIf { !it.isNullOrEmpty() }
                ?: params["prompt"]?.trim().takeIf { !it.isNullOrEmpty() }
                ?: basePrompt.trim()
        val localizedRoleSetting =
            buildLocalizedRoleSetting(
                roleSetting = rawRoleSetting,
                characterName = characterName,
                normalizedLanguage = normalizedLanguage,
            )

        // avatar and prompt both get the same localized text. When the role text is blank, the
        // parsed values are left as they were.
        if (localizedRoleSetting.isNotBlank()) {
            params["avatar"] = localizedRoleSetting
            params["prompt"] = localizedRoleSetting
        }

        // The language instruction goes before any existing style. distinct drops a duplicate when
        // both are the same text. For example, zh-CN with style "简洁" gives the instruction, a
        // blank line, then "简洁".
        val style =
            listOf(languageInstruction, existingStyle)
                .distinct()
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
        if (style.isNotBlank()) {
            params["style"] = style
        }

        val trimmedCharacterName = characterName.trim()
        if (trimmedCharacterName.isNotBlank()) {
            params["name"] = trimmedCharacterName
        }
        // A recognized language is stored as its tag, and an unrecognized one as its trimmed
        // original text.
        if (normalizedLanguage.isNotBlank()) {
            params["language"] = normalizedLanguage
        }
        return params
    }

    /**
     * The first matching branch wins. For example, "中文" gives zh-CN, "English (US)" gives en-US,
     * and "fr" is returned as "fr". An empty string gives "", so no language key is added.
     */
    private fun normalizeLanguageTag(characterLanguage: String): String {
        val trimmed = characterLanguage.trim()
        if (trimmed.isEmpty()) return ""

        val lower = trimmed.lowercase(Locale.ROOT)
        return when {
            lower == "zh" || lower == "zh-cn" || trimmed.contains("中文") -> "zh-CN"
            lower == "en" || lower == "en-us" || lower.contains("english") -> "en-US"
            lower == "ja" || lower == "ja-jp" || trimmed.contains("日本") -> "ja-JP"
            lower == "vi" || lower == "vi-vn" || trimmed.contains("越南") || lower.contains("tiếng việt") || lower.contains("tieng viet") -> "vi-VN"
            else -> trimmed
        }
    }

    /**
     * Only the four normalized tags produce an instruction; any other tag gives "", which the
     * style join then drops.
     */
    private fun buildLanguageInstruction(normalizedLanguage: String): String {
        return when (normalizedLanguage) {
            "vi-VN" -> "重要：默认始终使用越南语回复，不要默认改用中文。只有当用户明确要求切换到其他语言时，才改用其他语言。"
            "zh-CN" -> "重要：默认始终使用中文回复。只有当用户明确要求切换到其他语言时，才改用其他语言。"
            "en-US" -> "Important: always reply in English by default. Do not reply in Chinese unless the user explicitly asks to switch languages."
            "ja-JP" -> "重要：常に日本語で返信してください。ユーザーが明示的に他の言語を要求しない限り、中国語に切り替えないでください。"
            else -> ""
        }
    }

    /**
     * zh-CN and unknown tags get no preamble, so the trimmed role text is returned unchanged. A
     * blank role returns "" before any preamble is built. A blank name becomes "the assistant"
     * inside the preamble.
     */
    private fun buildLocalizedRoleSetting(
        roleSetting: String,
        characterName: String,
        normalizedLanguage: String,
    ): String {
        val trimmedRoleSetting = roleSetting.trim()
        if (trimmedRoleSetting.isBlank()) return trimmedRoleSetting

        val trimmedCharacterName = characterName.trim().ifBlank { "the assistant" }
        val languagePreamble = when (normalizedLanguage) {
            "zh-CN" -> ""
            "vi-VN" -> "Day la thiet lap vai tro cua $trimmedCharacterName. Mac dinh hay luon tra loi bang tieng Viet, tr\u1eeb khi nguoi dung yeu cau doi ngon ngu mot cach ro rang."
            "ja-JP" -> "$trimmedCharacterName の役割設定です。ユーザーが明示的に他の言語を求めない限り、必ず日本語で返答してください。"
            "en-US" -> "Role profile for $trimmedCharacterName. Keep all replies in English unless the user explicitly asks to switch languages."
            else -> ""
        }

        return listOf(languagePreamble, trimmedRoleSetting)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Tongyi Conversation",
                NotificationManager.IMPORTANCE_LOW,
            )
        )
    }

    /**
     * On API 29 and later, this records whether the microphone type was granted. Below that,
     * startForeground takes no type and the flag stays false until ensureMicrophoneForegroundType
     * sets it.
     */
    private fun ensureForegroundStarted(content: String) {
        if (foregroundStarted) {
            updateNotification(content)
            return
        }
        val notification = buildNotification(content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            microphoneForegroundTypeGranted = tryStartForegroundWithMicrophone(notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foregroundStarted = true
    }

    /**
     * Try to start the FGS with the microphone foreground service type.
     * If that throws a SecurityException, fall back to mediaPlayback only and
     * return false.
     */
    private fun tryStartForegroundWithMicrophone(notification: Notification): Boolean {
        return try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
            // true means the microphone type is active and recording can continue in the
            // background.
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot start FGS with microphone type (app may be in background), falling back to mediaPlayback only")
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
            false
        }
    }

    /**
     * Retry adding the microphone FGS type when the service is already in the
     * foreground without it.
     */
    private fun ensureMicrophoneForegroundType() {
        // Does nothing before the first start or once the type has been granted. Below API 29
        // there are no service types, so the flag is simply set to true.
        if (!foregroundStarted || microphoneForegroundTypeGranted) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            microphoneForegroundTypeGranted = true
            return
        }
        // Calling startForeground again with the same id changes the service type in place, and
        // this call also replaces the notification text with the fixed microphone message.
        microphoneForegroundTypeGranted = tryStartForegroundWithMicrophone(
            buildNotification("正在使用麦克风")
        )
        if (microphoneForegroundTypeGranted) {
            Log.i(TAG, "FGS microphone type upgraded successfully")
        }
    }

    /**
     * Reusing NOTIFICATION_ID updates the foreground notification in place.
     */
    private fun updateNotification(content: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(content))
    }

    private fun emitConversationStatus(
        code: String,
        label: String,
        rawState: String? = null,
        transcript: String? = null,
        transcriptRole: String? = null,
    ) {
        // Optional fields default to null, so status-only events send no transcript.
        ConversationStatusEventBridge.emit(code, label, rawState, transcript, transcriptRole)
    }

    /**
     * Matches substrings of the enum name, and the first branch wins. For example, a name such as
     * RESPONDING gets the replying label. A name that matches nothing is shown as the prefix plus
     * the raw name.
     */
    private fun mapDialogStateToLabel(state: ConvConstants.DialogState): String {
        val name = state.name
        val upper = name.uppercase(Locale.ROOT)
        return when {
            upper.contains("LISTEN") || upper.contains("RECOGN") -> "正在听你说"
            upper.contains("THINK") || upper.contains("PROCESS") || upper.contains("UNDERSTAND") -> "正在理解中"
            upper.contains("RESPOND") || upper.contains("SPEAK") || upper.contains("PLAY") || upper.contains("TTS") -> "正在回复中"
            upper.contains("READY") || upper.contains("IDLE") -> "等待说话"
            else -> "当前状态: $name"
        }
    }
}
