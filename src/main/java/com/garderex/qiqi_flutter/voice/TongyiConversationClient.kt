/*
 * Entry points for driving the voice conversation service from app code. start and updateSession
 * first check runtime permissions, then either hand the request to a running service instance or
 * send an action intent that starts the service in the foreground. If Android refuses a foreground
 * start from the background, start posts a notification that brings MainActivity to the front.
 * pushDeviceRecordingFrame and enterStandby only work against an already running instance, and
 * stop sends a STOP intent. playLastBleDebugWav plays the newest saved debug recording.
 */
package com.garderex.qiqi_flutter.voice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garderex.qiqi_flutter.MainActivity
import com.garderex.qiqi_flutter.R
import java.io.File

object TongyiConversationClient {
    private const val TAG = "TongyiConversationCli"
    /**
     * Notifications on this channel ask the user to return to the app so the conversation can
     * start.
     */
    private const val RESUME_CHANNEL_ID = "tongyi_conversation_resume"
    /**
     * Used both as the notification id and as the PendingIntent request code, so a repeat
     * notification replaces the previous one and its extras.
     */
    private const val RESUME_NOTIFICATION_ID = 22002

    /**
     * Checks permissions in a fixed order and reports only the first one missing: Bluetooth
     * connect first, then microphone.
     */
    private fun ensureCanStartForegroundConversation(
        context: Context,
        audioRouteMode: String? = null,
    ): ConversationStartResult {
        // A null mode becomes an empty string, which does not contain "phone", so the Bluetooth
        // check applies. For example "PhoneSpeaker" lowercases to "phonespeaker" and skips it,
        // while null on API 33+ still needs BLUETOOTH_CONNECT.
        val normalizedAudioRouteMode = audioRouteMode.orEmpty().lowercase()
        val requiresBluetoothPermission =
            !normalizedAudioRouteMode.contains("phone") &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED

        if (requiresBluetoothPermission) {
            return ConversationStartResult(false, "缺少蓝牙连接权限，无法启动语音服务")
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ConversationStartResult(false, "缺少麦克风权限，无法启动语音服务")
        }

        return ConversationStartResult(true)
    }

    fun start(
        context: Context,
        deviceId: String,
        deviceName: String,
        characterId: String? = null,
        characterName: String? = null,
        characterLanguage: String? = null,
        characterVoice: String? = null,
        characterPrompt: String? = null,
        audioRouteMode: String? = null,
    ): ConversationStartResult {
        Log.d(
            TAG,
            "start requested deviceId=$deviceId deviceName=$deviceName characterId=${characterId.orEmpty()} characterName=${characterName.orEmpty()} language=${characterLanguage.orEmpty()} voice=${characterVoice.orEmpty()} audioRouteMode=${audioRouteMode.orEmpty()} promptLen=${characterPrompt?.length ?: 0}"
        )
        // Runs before either path below, so neither a running instance nor a new service is
        // reached without the needed permissions.
        val permissionCheck = ensureCanStartForegroundConversation(context, audioRouteMode)
        if (!permissionCheck.isSuccess) {
            Log.w(TAG, "start blocked error=${permissionCheck.errorMessage}")
            return permissionCheck
        }
        // When an instance already exists, its resumeConversation result is returned as is and no
        // intent is sent.
        TongyiConversationService.getInstance()?.let { runningService ->
            Log.d(TAG, "start routed to existing service instance")
            return runningService.resumeConversation(
                deviceId = deviceId,
                deviceName = deviceName,
                characterId = characterId,
                characterName = characterName,
                characterLanguage = characterLanguage,
                characterVoice = characterVoice,
                characterPrompt = characterPrompt,
                audioRouteMode = audioRouteMode,
            )
        }
        // Every argument is passed as a string extra under a fixed key; nullable arguments may be
        // put as null values.
        val intent = Intent(context, TongyiConversationService::class.java).apply {
            action = "com.garderex.qiqi_flutter.voice.START"
            putExtra("extra_device_id", deviceId)
            putExtra("extra_device_name", deviceName)
            putExtra("extra_character_id", characterId)
            putExtra("extra_character_name", characterName)
            putExtra("extra_character_language", characterLanguage)
            putExtra("extra_character_voice", characterVoice)
            putExtra("extra_character_prompt", characterPrompt)
            putExtra("extra_audio_route_mode", audioRouteMode)
        }
        return try {
            // On API 26+ startForegroundService is used, and Android then requires the service to
            // call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.d(TAG, "start dispatched to service")
            ConversationStartResult(true)
        } catch (exception: Exception) {
            // Only the background foreground-service restriction is turned into a failed result;
            // any other exception reaches the caller.
            if (!isBackgroundForegroundServiceStartBlocked(exception)) {
                throw exception
            }
            Log.w(TAG, "start blocked by Android background FGS restriction", exception)
            // The notification lets the user reopen the app, where a foreground start is allowed.
            showResumeConversationNotification(context, deviceId, deviceName, characterName)
            ConversationStartResult(false, "Android 限制后台直接开启麦克风会话，请点通知或先回到 App 再开始对话")
        }
    }

    /**
     * Asks the service to refresh its session. No route mode is passed, so the Bluetooth check
     * applies on API 33+.
     */
    fun updateSession(context: Context): ConversationStartResult {
        Log.d(TAG, "updateSession requested")
        val permissionCheck = ensureCanStartForegroundConversation(context)
        if (!permissionCheck.isSuccess) {
            Log.w(TAG, "updateSession blocked error=${permissionCheck.errorMessage}")
            return permissionCheck
        }
        // Always goes through an intent, even when an instance is already running.
        val intent = Intent(context, TongyiConversationService::class.java).apply {
            action = "com.garderex.qiqi_flutter.voice.UPDATE_SESSION"
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.d(TAG, "updateSession dispatched to service")
            ConversationStartResult(true)
        } catch (exception: Exception) {
            if (!isBackgroundForegroundServiceStartBlocked(exception)) {
                throw exception
            }
            Log.w(
                TAG,
                "updateSession blocked by Android background FGS restriction",
                exception,
            )
            // Unlike start, no resume notification is posted on this path.
            ConversationStartResult(false, "Android 限制后台刷新语音会话，请先回到 App 前台")
        }
    }

    /**
     * Forwards one recorded audio frame to the running instance. It never starts the service;
     * without an instance it fails and sends nothing.
     */
    fun pushDeviceRecordingFrame(
        audioType: Int,
        source: Int,
        opusFrameCount: Int,
        opusFrameSize: Int,
        payload: ByteArray,
    ): ConversationStartResult {
        val service = TongyiConversationService.getInstance()
            ?: return ConversationStartResult(false, "语音服务尚未启动").also {
                Log.w(TAG, "pushDeviceRecordingFrame blocked: service not ready")
            }

        Log.d(
            TAG,
            "pushDeviceRecordingFrame audioType=$audioType source=$source opusFrameCount=$opusFrameCount opusFrameSize=$opusFrameSize payload=${payload.size}"
        )
        return service.pushDeviceRecordingFrame(
            audioType = audioType,
            source = source,
            opusFrameCount = opusFrameCount,
            opusFrameSize = opusFrameSize,
            payload = payload,
        )
    }

    /**
     * Picks the most recently modified .wav in filesDir/ble-audio-debug and queues its samples for
     * playback. Returns false when no file is found, the read fails, or there is nothing after the
     * header.
     */
    fun playLastBleDebugWav(context: Context): Boolean {
        val debugDir = File(context.filesDir, "ble-audio-debug")
        // listFiles gives null when the directory is missing, and an empty or wav-less listing
        // makes maxByOrNull null; both cases end in the run block.
        val latestWavFile = debugDir.listFiles()
            ?.filter { it.isFile && it.extension.equals("wav", ignoreCase = true) }
            ?.maxByOrNull { it.lastModified() }
            ?: run {
                Log.w(TAG, "playLastBleDebugWav blocked: file missing dir=${debugDir.absolutePath}")
                return false
            }

        val wavBytes = runCatching { latestWavFile.readBytes() }
            .getOrElse { error ->
                Log.w(TAG, "playLastBleDebugWav blocked: read failed path=${latestWavFile.absolutePath}", error)
                return false
            }
        // Only files longer than the header have samples: a 44-byte file is rejected, while a
        // 46-byte file leaves 2 PCM bytes.
        if (wavBytes.size <= 44) {
            Log.w(TAG, "playLastBleDebugWav blocked: wav empty path=${latestWavFile.absolutePath}")
            return false
        }

        // Skip the 44-byte WAV header to get the raw PCM data
        val pcmBytes = wavBytes.copyOfRange(44, wavBytes.size)
        if (pcmBytes.isEmpty()) {
            Log.w(TAG, "playLastBleDebugWav blocked: pcm empty path=${latestWavFile.absolutePath}")
            return false
        }
        // True means the bytes were handed to the player; the outcome of playback is not checked.
        SimplePcmDebugPlayer.play(context, pcmBytes)
        Log.d(
            TAG,
            "playLastBleDebugWav queued bytes=${pcmBytes.size} path=${latestWavFile.absolutePath}"
        )
        return true
    }

    /**
     * Sends STOP with a plain startService call and no permission check.
     */
    fun stop(context: Context) {
        Log.d(TAG, "stop requested")
        val intent = Intent(context, TongyiConversationService::class.java).apply {
            action = "com.garderex.qiqi_flutter.voice.STOP"
        }
        context.startService(intent)
    }

    /**
     * Needs a live instance and no Context; the instance is told the request came from "flutter".
     */
    fun enterStandby(): ConversationStartResult {
        val service = TongyiConversationService.getInstance()
            ?: return ConversationStartResult(false, "语音服务尚未启动")
        service.enterStandby("flutter")
        return ConversationStartResult(true)
    }

    /**
     * Matches the exception by class name, so the check works without referencing a class that
     * exists only on newer APIs. An IllegalStateException whose message names that exception is
     * also counted.
     */
    private fun isBackgroundForegroundServiceStartBlocked(error: Exception): Boolean {
        if (error.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException") {
            return true
        }
        return error is IllegalStateException &&
                error.message?.contains("ForegroundServiceStartNotAllowedException") == true
    }

    private fun showResumeConversationNotification(
        context: Context,
        deviceId: String,
        deviceName: String,
        characterName: String?,
    ) {
        // On API 33+ without notification permission, the reminder is skipped and start still
        // returns its failure message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "resume notification skipped: POST_NOTIFICATIONS not granted")
            return
        }

        // If there is no notification manager, the method returns without posting anything.
        val notificationManager =
            context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every call; creating a channel whose id already exists does not reset settings
        // the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    RESUME_CHANNEL_ID,
                    "语音会话恢复",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "提示用户回到 App 前台继续开启语音会话"
                }
            )
        }

        // The extras tell MainActivity that the launch came from a blocked conversation start, and
        // which device and role were involved. SINGLE_TOP reuses an instance already on top.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("wake_source", "conversation_resume_required")
            putExtra("device_id", deviceId)
            putExtra("device_name", deviceName)
            putExtra("character_name", characterName.orEmpty())
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. FLAG_UPDATE_CURRENT puts the
        // latest device extras into an existing PendingIntent with the same request code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            RESUME_NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A null or blank character name is replaced by a generic role label in the text.
        val roleName = characterName.orEmpty().ifBlank { "当前角色" }
        val notification = NotificationCompat.Builder(context, RESUME_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("回到 App 继续对话")
            .setContentText("$roleName 需要在前台开启麦克风会话")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Android 限制后台直接开启麦克风会话，请点此回到 App，再继续与 $roleName 对话。"
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Posting under the same id replaces any earlier reminder; auto-cancel removes it once
        // tapped.
        notificationManager.notify(RESUME_NOTIFICATION_ID, notification)
    }
}
