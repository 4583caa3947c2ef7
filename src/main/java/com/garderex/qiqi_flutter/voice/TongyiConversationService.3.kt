/*
 * Runs a foreground Android service that keeps one voice conversation session alive for a chosen
 * device and character. Requests arrive as intents in onStartCommand, or as direct calls to
 * resumeConversation and enterStandby. Each request stores the device and character settings in
 * the current* fields and checks the Bluetooth permission unless phone mode applies. It then opens
 * a session, reconnects it, or only refreshes the notification. The running, reconnecting and
 * reconnectAttempts flags are shared by these entry points and by a main-thread heartbeat, which
 * asks for a reconnect after two missed sends; onDestroy clears the flags, pending callbacks and
 * the static instance.
 */
package com.garderex.qiqi_flutter.voice

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID

class TongyiConversationService : Service() {
    /**
     * The heartbeat runs on the main thread, the same thread that runs Service lifecycle callbacks
     * such as onStartCommand and onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once posted, the heartbeat reposts itself every HEARTBEAT_INTERVAL_MS for as long as running
     * stays true.
     */
    private val heartbeatTask = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop, so it resumes only when the task is
            // posted again.
            if (!running) {
                return
            }
            // A heartbeat is sent only when a socket exists, no reconnect is under way and a
            // session id is known; while not ready, the miss counter is left unchanged and no
            // reconnect is requested.
            val ready = webSocket != null && !reconnecting && sessionId != null
            var success = false
            if (ready) {
                success = sendPayload(
                    """{"header":{"namespace":"SpeechTranscriber","name":"Heartbeat","status":20000000,"message_id":"${randomHexId(false)}","task_id":"$taskId","status_message":""},"payload":{}}"""
                )
            }
            // Any successful send resets the miss count. With a ready connection, a first failed
            // send moves the count from 0 to 1 and only logs; a second consecutive failure moves
            // it to 2 and triggers reconnect("heartbeat").
            if (success) {
                consecutiveHeartbeatFails = 0
            } else if (ready) {
                consecutiveHeartbeatFails += 1
                Log.d(TAG, "handleHeartbeatTick failed count=$consecutiveHeartbeatFails")
                if (consecutiveHeartbeatFails >= 2) {
                    reconnect("heartbeat")
                }
            }
            // The task reposts itself whether or not the send worked.
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    private var foregroundStarted = false
    private var running = false
    private var reconnecting = false
    private var reconnectAttempts = 0
    private var currentDeviceId: String? = null
    private var currentDeviceName: String? = null
    private var currentCharacterId: String? = null
    private var currentCharacterName: String? = null
    private var currentCharacterLanguage: String? = null
    private var currentCharacterVoice: String? = null
    private var currentCharacterPrompt: String? = null
    private var currentAudioRouteMode: String? = null
    /**
     * Holds 32 hex characters, which is a random UUID with its four dashes removed. It is sent as
     * task_id in every heartbeat and is regenerated when a running session switches device or
     * character.
     */
    private var taskId: String = UUID.randomUUID().toString().replace("-", "")
    /**
     * Both values are lazy because cacheDir and applicationContext need the service's base
     * context, which is not attached yet while fields are being initialised.
     */
    private val bleDebugWavDir: File by lazy { File(cacheDir, "ble_debug_wav") }
    private val historyRepository: HistoryRepository by lazy { HistoryRepository(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        // Set here and cleared in onDestroy, so the companion reference exists only while the
        // service is alive.
        instance = this
        createNotificationChannel()
    }

    /**
     * This is the direct-call counterpart of ACTION_START. A true result means a connect or a
     * refresh was issued, not that the session is connected yet.
     */
    fun resumeConversation(
        deviceId: String,
        deviceName: String,
        characterId: String? = null,
        characterName: String? = null,
        characterLanguage: String? = null,
        characterVoice: String? = null,
        characterPrompt: String? = null,
        audioRouteMode: String? = null
    ): ConversationStartResult {
        currentDeviceId = deviceId.takeIf { it.isNotBlank() } ?: getStableDeviceId()
        currentDeviceName = deviceName.takeIf { it.isNotBlank() } ?: "QIQI"
        // A null or blank character value keeps the previous one, so a resume without character
        // data continues with the last character.
        characterId?.takeIf { it.isNotBlank() }?.let { currentCharacterId = it }
        characterName?.takeIf { it.isNotBlank() }?.let { currentCharacterName = it }
        characterLanguage?.takeIf { it.isNotBlank() }?.let { currentCharacterLanguage = it }
        characterVoice?.takeIf { it.isNotBlank() }?.let { currentCharacterVoice = it }
        characterPrompt?.takeIf { it.isNotBlank() }?.let { currentCharacterPrompt = it }
        // The route mode is always replaced, so a null argument clears it to an empty string.
        val resolvedAudioRouteMode = audioRouteMode ?: ""
        currentAudioRouteMode = resolvedAudioRouteMode
        // Both route checks compare the same value, because currentAudioRouteMode was just set
        // from resolvedAudioRouteMode.
        val usePhoneMode =
            resolvedAudioRouteMode == "phone_mic_only" ||
            currentAudioRouteMode == "android_phone_mode" ||
            currentDeviceId == "phone-mode"
        // BLUETOOTH_CONNECT is a runtime permission only from Android 13 (API 33). Unlike
        // onStartCommand, this path reports the failure to the caller and does not stop the
        // service.
        if (!usePhoneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val failureText = "缺少蓝牙连接权限"
            updateNotification(failureText)
            emitConversationStatus("missing_permission", failureText)
            return ConversationStartResult(false, "缺少蓝牙连接权限，无法启动语音服务")
        }
        ensureForegroundStarted("正在恢复语音服务")
        emitConversationStatus("starting", "正在恢复语音")
        // When the service is not running, the counters are reset and a fresh connection is
        // opened. When it is already running, it reconnects at once with the stored settings and
        // keeps the current taskId.
        if (!running) {
            Log.d(TAG, "resumeConversation reconnectWithLatestSession(trigger=resume)")
            running = true
            reconnecting = false
            reconnectAttempts = 0
            connectWithLatestSession("resume")
        } else {
            Log.d(TAG, "resumeConversation service already running, refreshing session")
            reconnectWithLatestSession("resume-update", immediate = true)
        }
        return ConversationStartResult(true)
    }

    fun enterStandby(reason: String = "manual") {
        Log.d(TAG, "enterStandby reason=$reason running=$running")
        running = false
        reconnecting = false
        reconnectAttempts = 0
        // The heartbeat is removed and running is false, so no tick fires during or after cleanup.
        // The service stays in the foreground with a standby notification instead of stopping.
        handler.removeCallbacks(heartbeatTask)
        cleanup()
        ensureForegroundStarted("后台待机中")
        updateNotification("后台待机中: $currentDeviceName")
        emitConversationStatus("standby", "后台待机中")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // In this first pass, ACTION_STOP and unknown actions are not promoted to the foreground.
        when (intent?.action) {
            ACTION_START, ACTION_UPDATE_SESSION, null -> ensureForegroundStarted(
                if (intent?.action == ACTION_UPDATE_SESSION) "正在刷新语音配置" else "正在启动语音服务"
            )
        }
        when (intent?.action) {
            ACTION_UPDATE_SESSION -> {
                // Phone mode is judged here from the stored settings, because this action reads
                // none of the extras.
                val usePhoneMode =
                    currentAudioRouteMode == "phone_mic_only" ||
                    currentAudioRouteMode == "android_phone_mode" ||
                    currentDeviceId == "phone-mode"
                if (!usePhoneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val failureText = "缺少蓝牙连接权限"
                    updateNotification(failureText)
                    emitConversationStatus("missing_permission", failureText)
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // A null intent is treated as START; Android restarts a START_STICKY service with a
            // null intent, so the device id then falls back to getStableDeviceId().
            ACTION_START, null -> {
                val deviceId = intent?.getStringExtra(EXTRA_DEVICE_ID)?.takeIf { it.isNotBlank() } ?: getStableDeviceId()
                val audioRouteMode =
                    intent?.getStringExtra(EXTRA_AUDIO_ROUTE_MODE) ?: ""
                val usePhoneMode =
                    audioRouteMode == "phone_mic_only" ||
                    audioRouteMode == "android_phone_mode" ||
                    deviceId == "phone-mode"
                if (!usePhoneMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val failureText = "缺少蓝牙连接权限"
                    updateNotification(failureText)
                    emitConversationStatus("missing_permission", failureText)
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
        }
        when (intent?.action) {
            ACTION_START, null -> {
                val deviceId = intent?.getStringExtra(EXTRA_DEVICE_ID)?.takeIf { it.isNotBlank() } ?: getStableDeviceId()
                val deviceName = intent?.getStringExtra(EXTRA_DEVICE_NAME)?.takeIf { it.isNotBlank() } ?: "QIQI"
                val characterId = intent?.getStringExtra(EXTRA_CHARACTER_ID).orEmpty()
                val characterName = intent?.getStringExtra(EXTRA_CHARACTER_NAME).orEmpty()
                val characterLanguage = intent?.getStringExtra(EXTRA_CHARACTER_LANGUAGE).orEmpty()
                val characterVoice = intent?.getStringExtra(EXTRA_CHARACTER_VOICE).orEmpty()
                val characterPrompt = intent?.getStringExtra(EXTRA_CHARACTER_PROMPT).orEmpty()
                val audioRouteMode = intent?.getStringExtra(EXTRA_AUDIO_ROUTE_MODE).orEmpty()
                Log.d(
                    TAG,
                    "onStartCommand action=START deviceId=$deviceId deviceName=$deviceName " +
                        "characterId=$characterId characterName=$characterName language=$characterLanguage voice=$characterVoice audioRouteMode=$audioRouteMode promptLen=${characterPrompt.length} running=$running"
                )

                // The change flags are computed before the current fields are overwritten, and all
                // of them are false when the service is not running. Example: while running with
                // character "a", an intent carrying "b" sets characterChanged; an intent carrying
                // "" leaves it false and keeps "a". A change of device name alone never triggers a
                // reconnect.
                val sessionChanged = running && deviceId != currentDeviceId
                val characterChanged = running && characterId.isNotBlank() && characterId != currentCharacterId
                val nameChanged = running && characterName.isNotBlank() && characterName != currentCharacterName
                val languageChanged = running && characterLanguage.isNotBlank() &&
                    characterLanguage != currentCharacterLanguage
                val voiceChanged = running && characterVoice.isNotBlank() &&
                    characterVoice != currentCharacterVoice
                val promptChanged = running && characterPrompt.isNotBlank() &&
                    characterPrompt != currentCharacterPrompt
                currentDeviceId = deviceId
                currentDeviceName = deviceName
                if (characterId.isNotBlank()) {
                    currentCharacterId = characterId
                }
                if (characterName.isNotBlank()) {
                    currentCharacterName = characterName
                }
                if (characterLanguage.isNotBlank()) {
                    currentCharacterLanguage = characterLanguage
                }
                if (characterVoice.isNotBlank()) {
                    currentCharacterVoice = characterVoice
                }
                if (characterPrompt.isNotBlank()) {
                    currentCharacterPrompt = characterPrompt
                }
                // As in resumeConversation, the route mode is always replaced, even by an empty
                // string.
                currentAudioRouteMode = audioRouteMode

                // 华为设备兼容性处理
                if (HuaweiCompatibilityHelper.isHuaweiDevice() &&
                    !HuaweiCompatibilityHelper.isIgnoringBatteryOptimizations(this)
                ) {
                    HuaweiCompatibilityHelper.guideUserToBackgroundSettings(this)
                }

                ensureForegroundStarted("正在启动语音服务")
                emitConversationStatus("starting", "正在启动语音")

                // There are three outcomes: a first start connects, changed settings force a
                // reconnect with a new taskId, and anything else only refreshes the notification
                // and status.
                if (!running) {
                    Log.d(TAG, "service entering connectWithLatestSession(trigger=start)")
                    running = true
                    reconnecting = false
                    reconnectAttempts = 0
                    connectWithLatestSession("start")
                } else if (
                    sessionChanged ||
                    characterChanged ||
                    nameChanged ||
                    languageChanged ||
                    voiceChanged ||
                    promptChanged
                ) {
                    Log.d(
                        TAG,
                        "service restart needed deviceChanged=$sessionChanged characterChanged=$characterChanged " +
                            "nameChanged=$nameChanged voiceChanged=$voiceChanged promptChanged=$promptChanged"
                    )
                    // The taskId is regenerated before reconnecting, so later heartbeats carry the
                    // new task id.
                    taskId = UUID.randomUUID().toString().replace("-", "")
                    reconnectWithLatestSession("start-update", immediate = true)
                    updateNotification("角色已切换，重连语音中")
                    emitConversationStatus("reconnecting", "角色已切换，重连语音中")
                } else {
                    updateNotification("语音已连接: ${currentDeviceName ?: "QIQI"}")
                    emitConversationStatus("connected", "语音已连接")
                }
            }
            ACTION_UPDATE_SESSION -> {
                Log.d(TAG, "onStartCommand action=UPDATE_SESSION running=$running")
                // When the service is not running, the action only promotes it to the foreground
                // in the first pass and does not connect.
                if (running) {
                    updateNotification("会话配置已刷新")
                    emitConversationStatus("session_refreshed", "会话配置已刷新")
                    reconnectWithLatestSession("session-update", immediate = true)
                }
            }

            ACTION_STOP -> {
                // Returning START_NOT_STICKY keeps the system from recreating the service after
                // this explicit stop.
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // All other paths, including unknown actions, return START_STICKY. A killed service then
        // comes back with a null intent, which the START branch handles.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        foregroundStarted = false
        handler.removeCallbacks(heartbeatTask)
        // This drops every pending runnable on the handler, which also covers the heartbeat
        // removed on the line above.
        handler.removeCallbacksAndMessages(null)
        cleanup()
        instance = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "TongyiConversationSvc"
        private const val ACTION_START = "com.garderex.qiqi_flutter.voice.START"
        private const val ACTION_UPDATE_SESSION = "com.garderex.qiqi_flutter.voice.UPDATE_SESSION"
        private const val ACTION_STOP = "com.garderex.qiqi_flutter.voice.STOP"
        private const val EXTRA_DEVICE_ID = "extra_device_id"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        private const val EXTRA_CHARACTER_ID = "extra_character_id"
        private const val EXTRA_CHARACTER_NAME = "extra_character_name"
        private const val EXTRA_CHARACTER_LANGUAGE = "extra_character_language"
        private const val EXTRA_CHARACTER_VOICE = "extra_character_voice"
        private const val EXTRA_CHARACTER_PROMPT = "extra_character_prompt"
        private const val EXTRA_AUDIO_ROUTE_MODE = "extra_audio_route_mode"

        /**
         * The field is volatile, so writes from onCreate and onDestroy are visible to threads that
         * read instance.
         */
        @Volatile
        private var instance: TongyiConversationService? = null
    }
}
