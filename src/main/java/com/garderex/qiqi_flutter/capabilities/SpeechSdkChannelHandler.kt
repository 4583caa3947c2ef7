/*
 * Routes Flutter method-channel calls for the voice conversation feature to the session store, the
 * conversation client and the local history repository, and relays chat-history events through an
 * event channel. Session configuration must be stored first, because both start calls reject with
 * SPEECH_NOT_CONFIGURED until the store reports a usable session. startNativeConversation records
 * the current device and character in mutable fields, and the history calls fall back to them when
 * Dart gives no role. clearSession and dispose reset that state, stop the client and clear the
 * store.
 */
package com.garderex.qiqi_flutter.capabilities

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garderex.qiqi_flutter.voice.ChatHistoryEventBridge
import com.garderex.qiqi_flutter.voice.HistoryRepository
import com.garderex.qiqi_flutter.voice.TongyiConversationClient
import com.garderex.qiqi_flutter.voice.TongyiSessionStore
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 安卓语音对话通道处理器。
 *
 * 这里负责：
 * 1. 当前设备与当前角色上下文
 * 2. 会话配置、本地历史加载与清空
 * 3. 原生语音服务生命周期管理
 * 4. 设备音频桥接
 */
class SpeechSdkChannelHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private val tag = "SpeechSdkChannel"
    private val historyRepository = HistoryRepository(context)

    /**
     * Set by startVoiceSession and a successful startNativeConversation; cleared by
     * stopVoiceSession, clearSession and dispose.
     */
    private var voiceSessionActive: Boolean = false
    /**
     * True only between a successful startNativeConversation and a successful standby, a stop or a
     * reset; configureSession reads it to decide whether a running conversation must pick up new
     * settings.
     */
    private var nativeConversationActive: Boolean = false
    private var currentDeviceId: String = ""
    /**
     * Device fields keep their previous values when later start calls omit them, and reset to this
     * default.
     */
    private var currentDeviceName: String = "QIQI"
    private var currentCharacterId: String = ""
    private var currentCharacterName: String = ""
    private var currentCharacterLanguage: String = ""
    private var currentCharacterVoice: String = ""
    private var currentCharacterPrompt: String = ""

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(tag, "onMethodCall method=${call.method}")
        when (call.method) {
            "isAvailable" -> {
                // Loading a named SDK class tells whether the speech library is bundled;
                // runCatching turns the not-found exception into false.
                val available = runCatching {
                    Class.forName("com.velriria.multimodal_dialog.MultiModalDialog")
                    true
                }.getOrDefault(false)
                result.success(available)
            }

            "updateSessionConfig", "configureSession" -> {
                val args = call.arguments as? Map<*, *>
                Log.d(
                    tag,
                    "configureSession sessionId=${args?.get("sessionId")} modelId=${args?.get("modelId")} " +
                        "workspaceId=${args?.get("workspaceId")} appId=${args?.get("appId")}"
                )
                TongyiSessionStore.update(args)
                // New settings are always stored, but they are pushed to the client only while a
                // native conversation runs. A failed push is only logged, and Dart still gets
                // success.
                if (nativeConversationActive) {
                    val updated = TongyiConversationClient.updateSession(context)
                    if (!updated.isSuccess) {
                        Log.w(tag, "updateSession skipped error=${updated.errorMessage}")
                    }
                }
                result.success(null)
            }

            "startVoiceSession" -> {
                if (!TongyiSessionStore.hasUsableSession()) {
                    result.error("SPEECH_NOT_CONFIGURED", "Speech session is not configured", null)
                } else {
                    voiceSessionActive = true
                    result.success(null)
                }
            }

            "startNativeConversation" -> {
                if (!TongyiSessionStore.hasUsableSession()) {
                    result.error("SPEECH_NOT_CONFIGURED", "Speech session is not configured", null)
                    return
                }

                val args = call.arguments as? Map<*, *>
                // Device id and name fall back to their last values, but each character field
                // falls back to an empty string. A start call without character arguments
                // therefore clears the previous character while keeping the device.
                currentDeviceId = args?.get("deviceId")?.toString() ?: currentDeviceId
                currentDeviceName = args?.get("deviceName")?.toString() ?: currentDeviceName
                currentCharacterId = args?.get("characterId")?.toString() ?: ""
                currentCharacterName = args?.get("characterName")?.toString() ?: ""
                currentCharacterLanguage = args?.get("characterLanguage")?.toString() ?: ""
                currentCharacterVoice = args?.get("characterVoice")?.toString() ?: ""
                currentCharacterPrompt = args?.get("characterPrompt")?.toString() ?: ""
                val audioRouteMode = args?.get("audioRouteMode")?.toString() ?: ""
                Log.d(
                    tag,
                    "startNativeConversation deviceId=$currentDeviceId deviceName=$currentDeviceName " +
                        "characterId=$currentCharacterId " +
                        "characterName=$currentCharacterName language=$currentCharacterLanguage " +
                        "voice=$currentCharacterVoice audioRouteMode=$audioRouteMode promptLen=${currentCharacterPrompt.length}",
                )

                val started = TongyiConversationClient.start(
                    context = context,
                    deviceId = currentDeviceId,
                    deviceName = currentDeviceName,
                    characterId = currentCharacterId,
                    characterName = currentCharacterName,
                    characterLanguage = currentCharacterLanguage,
                    characterVoice = currentCharacterVoice,
                    characterPrompt = currentCharacterPrompt,
                    audioRouteMode = audioRouteMode,
                )
                // Both flags are set only after the client confirms the start, so a blocked start
                // leaves the earlier state unchanged.
                if (started.isSuccess) {
                    voiceSessionActive = true
                    nativeConversationActive = true
                    result.success(null)
                } else {
                    result.error(
                        "SPEECH_START_BLOCKED",
                        started.errorMessage ?: "Speech service start blocked",
                        null,
                    )
                }
            }

            "enterStandbyMode" -> {
                // On success only the native flag drops; voiceSessionActive stays as it was.
                val standby = TongyiConversationClient.enterStandby()
                if (standby.isSuccess) {
                    nativeConversationActive = false
                    result.success(null)
                } else {
                    result.error(
                        "SPEECH_STANDBY_BLOCKED",
                        standby.errorMessage ?: "Speech standby blocked",
                        null,
                    )
                }
            }

            "stopNativeConversation" -> {
                // The flag is cleared before the client is stopped, and the call reports success
                // whatever the stop does.
                nativeConversationActive = false
                TongyiConversationClient.stop(context)
                result.success(null)
            }

            "exitStandbyMode" -> {
                result.success(null)
            }

            "pushDeviceRecordingFrame" -> {
                val args = call.arguments as? Map<*, *>
                // The payload must arrive as a ByteArray, which is how the standard codec delivers
                // a Dart Uint8List. A null, mistyped or empty payload is rejected before any
                // client call.
                val payload = args?.get("payload") as? ByteArray
                if (payload == null || payload.isEmpty()) {
                    result.error("INVALID_AUDIO_FRAME", "Missing device audio payload", null)
                    return
                }

                Log.d(
                    tag,
                    "pushDeviceRecordingFrame audioType=${(args?.get("audioType") as? Number)?.toInt() ?: 0} " +
                        "source=${(args?.get("source") as? Number)?.toInt() ?: 0} " +
                        "opusFrameCount=${(args?.get("opusFrameCount") as? Number)?.toInt() ?: 0} " +
                        "opusFrameSize=${(args?.get("opusFrameSize") as? Number)?.toInt() ?: 0} payload=${payload.size}",
                )
                val pushed = TongyiConversationClient.pushDeviceRecordingFrame(
                    audioType = (args?.get("audioType") as? Number)?.toInt() ?: 0,
                    source = (args?.get("source") as? Number)?.toInt() ?: 0,
                    opusFrameCount = (args?.get("opusFrameCount") as? Number)?.toInt() ?: 0,
                    opusFrameSize = (args?.get("opusFrameSize") as? Number)?.toInt() ?: 0,
                    payload = payload,
                )
                if (pushed.isSuccess) {
                    result.success(null)
                } else {
                    result.error(
                        "DEVICE_AUDIO_BLOCKED",
                        pushed.errorMessage ?: "Device audio bridge is not ready",
                        null,
                    )
                }
            }

            "playLastBleDebugWav" -> {
                result.success(TongyiConversationClient.playLastBleDebugWav(context))
            }

            "getChatHistory" -> {
                val args = call.arguments as? Map<*, *>
                // The userId comes from the argument if it is not blank, otherwise from the stored
                // session, otherwise an empty string.
                val userId = args?.get("userId")?.toString()
                    ?.takeIf(String::isNotBlank)
                    ?: TongyiSessionStore.current()?.userId.orEmpty()
                // The roleId comes from the argument, then the current character, and becomes
                // char_rec_default if the result is still blank. For example, with no roleId
                // argument and currentCharacterId "" the history key is char_rec_default.
                val roleId = (args?.get("roleId")?.toString()
                    ?.takeIf(String::isNotBlank)
                    ?: currentCharacterId).ifBlank { "char_rec_default" }
                // The display name falls back to the current character name and then to the
                // resolved roleId, so the label is never empty.
                val roleName = args?.get("roleName")?.toString()
                    ?.takeIf(String::isNotBlank)
                    ?: currentCharacterName.ifBlank { roleId }
                val history = historyRepository.loadRoleHistory(
                    userId = userId,
                    roleId = roleId,
                )
                result.success(
                    mapOf(
                        "title" to "对话记录",
                        "roleLabel" to "当前角色：$roleName",
                        "timeLabel" to
                            "最近更新：${formatTime(history.messages.lastOrNull()?.createdAtMs ?: history.updatedAtMs)}",
                        "clearText" to "清空当前角色记录",
                        "emptyStateText" to "该角色暂无本地对话记录",
                        "messages" to
                            history.messages.map { record ->
                                mapOf(
                                    "id" to record.id,
                                    "isUser" to record.isUser,
                                    "text" to record.text,
                                    "createdAtMs" to record.createdAtMs,
                                )
                            },
                    ),
                )
            }

            "clearChatHistory" -> {
                val args = call.arguments as? Map<*, *>
                val userId = args?.get("userId")?.toString()
                    ?.takeIf(String::isNotBlank)
                    ?: TongyiSessionStore.current()?.userId.orEmpty()
                val roleId = (args?.get("roleId")?.toString()
                    ?.takeIf(String::isNotBlank)
                    ?: currentCharacterId).ifBlank { "char_rec_default" }
                // Clearing saves an empty message list under the same user and role key rather
                // than deleting it, and Dart receives saveRoleHistory's result as returned.
                result.success(
                    historyRepository.saveRoleHistory(
                        userId = userId,
                        roleId = roleId,
                        messages = emptyList(),
                    )
                )
            }

            "clearCurrentUserChatHistories" -> {
                val args = call.arguments as? Map<*, *>
                val userId = args?.get("userId")?.toString()
                    ?.takeIf(String::isNotBlank)
                    ?: TongyiSessionStore.current()?.userId.orEmpty()
                // Every stored history of the resolved user is removed; a blank userId still
                // passes through as an empty string.
                result.success(historyRepository.clearUserHistories(userId))
            }

            "stopVoiceSession" -> {
                voiceSessionActive = false
                result.success(null)
            }

            "exitApp" -> {
                // 上下文为 Activity 时，通过 finishAffinity 退出应用
                // finishAffinity 会结束同一 taskAffinity 下的所有 Activity
                result.success(null)
                // The reply is sent before finishing, so Dart receives it. Finishing is posted to
                // the main looper, and nothing happens when the context is not an Activity.
                val activity = context as? Activity
                if (activity != null) {
                    Handler(Looper.getMainLooper()).post {
                        activity.finishAffinity()
                    }
                }
            }

            "clearSession" -> {
                voiceSessionActive = false
                nativeConversationActive = false
                currentDeviceId = ""
                currentDeviceName = "QIQI"
                currentCharacterId = ""
                currentCharacterName = ""
                currentCharacterVoice = ""
                currentCharacterPrompt = ""
                // The native conversation is stopped before the session store is cleared.
                TongyiConversationClient.stop(context)
                TongyiSessionStore.clear()
                result.success(null)
            }

            "triggerBuglyTestCrash" -> {
                // The reply is sent first, and the work runs on a new thread so the platform
                // thread is not blocked. The thread reports a handled exception, waits, then
                // throws an uncaught exception that ends the process.
                result.success(null)
                Thread {
                    Thread.sleep(200)
                    CrashReport.postCatchedException(RuntimeException("bugly smoke test"))
                    Thread.sleep(1200)
                    throw RuntimeException("bugly smoke test")
                }.start()
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Tears down the same native state as clearSession and also detaches the event sink, so this
     * should run when the channel owner goes away. The device fields are not reset here.
     */
    fun dispose() {
        ChatHistoryEventBridge.detach()
        voiceSessionActive = false
        nativeConversationActive = false
        currentCharacterId = ""
        currentCharacterName = ""
        currentCharacterVoice = ""
        currentCharacterPrompt = ""
        TongyiConversationClient.stop(context)
        TongyiSessionStore.clear()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink is handed to the bridge, which can then push history events to Dart while a
        // listener is attached.
        ChatHistoryEventBridge.attach(events)
    }

    /**
     * Detaching lets the bridge drop the sink; dispose detaches as well.
     */
    override fun onCancel(arguments: Any?) {
        ChatHistoryEventBridge.detach()
    }

    /**
     * Formats a timestamp as month-day and 24-hour hour:minute in the default time zone. A new
     * SimpleDateFormat is made on each call because instances are not thread-safe, and any
     * formatting exception gives "--".
     */
    private fun formatTime(timestampMs: Long): String {
        return try {
            SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(Date(timestampMs))
        } catch (_: Exception) {
            "--"
        }
    }
}
