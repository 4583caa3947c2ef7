/*
 * Drives the speech method channel the way the Dart side does, through a DartSide started for each
 * test instance, and checks the replies, the status and chat-history events, the notifications and
 * the conversation service. Helpers build the session and start arguments, push Opus payloads
 * built from a test resource, and read back status codes and stored messages. Most tests call
 * connect() first, which runs configureSession, the RECORD_AUDIO grant, listening on both event
 * channels and startNativeConversation, in that order. Status events are collected in arrival
 * order in side.events, so tests clear that list to look only at what a later call reports.
 */
package com.garderex.qiqi_flutter

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.garderex.qiqi_flutter.voice.TongyiConversationService
import com.tencent.bugly.crashreport.CrashReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Jobs 15 to 24: the speech channel, as the Dart side drives it, and the conversation service it starts. */
@RunWith(RobolectricTestRunner::class)
class SpeechSdkChannelTest {
    /**
     * The out lambda discards every printed line; JUnit builds a new instance for each test
     * method, so each test gets its own DartSide.
     */
    private val side = DartSide.start(out = {})
    /**
     * Each non-blank line of the resource is trimmed and parsed as hex, and the arrays are joined
     * in file order into one payload; reduce throws if the file has no non-blank line.
     */
    private val frame = javaClass.getResource("/opus/packets.hex")!!.readText().lines()
        .filter { it.isNotBlank() }.map { DartSide.hexBytes(it.trim()) }.reduce { a, b -> a + b }

    @After
    fun stop() = side.stop()

    /**
     * The !! fails the test at once when the call yields null instead of a Reply.
     */
    private fun speech(method: String, args: Any? = null) = side.call(SPEECH, method, args)!!

    /**
     * The tests drop "appId" from this map to show that an incomplete session is refused like a
     * missing one.
     */
    private fun session(user: String = "u1", endpoint: String = "wss://dialog.invalid/ws") =
        mapOf("token" to "t", "endpoint" to endpoint, "workspaceId" to "w", "appId" to "a", "userId" to user)

    /**
     * phone_mic_only needs only RECORD_AUDIO, while the android_huawei_ble_opus route also needs
     * BLUETOOTH_CONNECT, as callsWithoutSessionPermissionOrServiceAreRefused shows.
     */
    private fun start(character: String = "c1", route: String = "phone_mic_only") = speech(
        "startNativeConversation",
        mapOf("deviceId" to "d1", "deviceName" to "QIQI", "characterId" to character, "characterName" to "Momo", "audioRouteMode" to route),
    )

    /**
     * The order matters: without a session or the grant the start is refused, and the listeners
     * must exist before the start for its status and history events to be recorded.
     */
    private fun connect(endpoint: String = "wss://dialog.invalid/ws") {
        speech("configureSession", session(endpoint = endpoint))
        side.run("grant android.permission.RECORD_AUDIO")
        side.listen(STATUS)
        side.listen(HISTORY)
        assertEquals(Reply("success", null), start())
    }

    /**
     * The payload must hold at least opusFrameCount × opusFrameSize bytes; with the defaults that
     * is 10 × 40 = 400 bytes.
     */
    private fun push(payload: ByteArray = frame, count: Int = 10) = speech(
        "pushDeviceRecordingFrame",
        mapOf("payload" to payload, "audioType" to 1, "source" to 1, "opusFrameCount" to count, "opusFrameSize" to 40),
    )

    /** Five payloads of ten 20 ms packets: one second of sound, which the dialog answers. */
    private fun speakOneSecond() = repeat(5) { assertEquals(Reply("success", null), push()) }

    /**
     * Each STATUS event is a map, and codes() keeps only its "code" entry in arrival order.
     */
    private fun statuses() = side.events.filter { it.first == STATUS }.map { it.second as Map<*, *> }
    private fun codes() = statuses().map { it["code"] }

    /**
     * With no arguments the reply holds the current user's messages; a "userId" or "roleId" entry
     * selects another history.
     */
    @Suppress("UNCHECKED_CAST")
    private fun history(args: Map<String, String> = emptyMap()) =
        (speech("getChatHistory", args).value as Map<String, Any?>)["messages"] as List<Map<String, Any?>>

    private fun texts(args: Map<String, String> = emptyMap()) = history(args).map { it["text"] }

    /**
     * Null when the side holds no live instance of the service, as after a refused start or after
     * stopNativeConversation.
     */
    private fun service() = side.services[TongyiConversationService::class.java]?.get()

    @Test
    fun isAvailableFindsTheDialogSdk() {
        assertEquals(Reply("success", true), speech("isAvailable"))
    }

    /** Jobs 17, 18, 19: the error paths the channel checks. */
    @Test
    fun callsWithoutSessionPermissionOrServiceAreRefused() {
        // The session check comes first, so both calls fail before any permission is looked at.
        assertEquals("SPEECH_NOT_CONFIGURED", speech("startVoiceSession").value)
        assertEquals("SPEECH_NOT_CONFIGURED", start().value)
        // A session without appId still counts as not configured.
        speech("configureSession", session() - "appId")
        assertEquals("SPEECH_NOT_CONFIGURED", speech("startVoiceSession").value)
        speech("configureSession", session())
        assertEquals(Reply("success", null), speech("startVoiceSession"))
        assertEquals(Reply("success", null), speech("stopVoiceSession"))

        // Once configured, startNativeConversation is still refused with the missing-microphone
        // message until RECORD_AUDIO is granted.
        assertEquals(Reply("error", "SPEECH_START_BLOCKED", "缺少麦克风权限，无法启动语音服务"), start())
        side.run("grant android.permission.RECORD_AUDIO")
        // Even with RECORD_AUDIO granted, the BLE route is refused for lack of the Bluetooth
        // connect permission.
        assertEquals(Reply("error", "SPEECH_START_BLOCKED", "缺少蓝牙连接权限，无法启动语音服务"), start(route = "android_huawei_ble_opus"))
        assertEquals(null, service())

        // An empty payload is rejected as INVALID_AUDIO_FRAME before the running service is
        // checked, since no service exists here.
        assertEquals("INVALID_AUDIO_FRAME", push(ByteArray(0)).value)
        // A well-formed payload with no service gets the "service not started" message, which
        // differs from the standby refusal.
        assertEquals(Reply("error", "DEVICE_AUDIO_BLOCKED", "语音服务尚未启动"), push())
        assertEquals("SPEECH_STANDBY_BLOCKED", speech("enterStandbyMode").value)
    }

    /** The service starts in the foreground, connects the dialog and reports each step. */
    @Test
    fun startNativeConversationConnectsTheDialog() {
        connect()
        val service = service()!!
        // The service was put in the foreground with notification id 22001.
        assertEquals(22001, shadowOf(service).lastForegroundNotificationId)
        // phone_mode_ready is left out so that the order of the other codes can be checked on its
        // own.
        assertEquals(
            listOf("starting", "connecting", "connected", "ready", "dialog_state_listening"),
            codes().filter { it != "phone_mode_ready" },
        )
        // shownText joins the notification's title and text with " | ".
        assertEquals("QIQI Voice | 语音已连接: QIQI", shownText(22001))
    }

    /** Jobs 19, 20: decoded device audio reaches the dialog; its transcripts are reported and saved. */
    @Test
    fun deviceFramesAreHeardAndTranscriptsSaved() {
        connect()
        speakOneSecond()
        val transcripts = statuses().filter { it["transcript"] != null }
        // The user transcript is reported before the assistant's answer.
        assertEquals(listOf("user_transcript", "assistant_transcript"), transcripts.map { it["code"] })
        assertEquals(listOf("sent 1.0 s of audio", "received 1.0 s of audio"), transcripts.map { it["transcript"] })
        // Each saved message is sent on the history channel with the characterId given to
        // startNativeConversation as roleId.
        assertEquals(listOf("c1", "c1"), side.events.filter { it.first == HISTORY }.map { (it.second as Map<*, *>)["roleId"] })
        assertEquals(listOf(true, false), history().map { it["isUser"] })
        assertEquals(listOf("sent 1.0 s of audio", "received 1.0 s of audio"), texts())

        // A payload shorter than count x size decodes nothing, so nothing more is heard.
        repeat(5) { push(count = 11) }
        // Still only the two transcripts from the first second of sound.
        assertEquals(2, statuses().count { it["transcript"] != null })
    }

    /** Jobs 16, 20, 21: a new session is re-pushed to the running dialog; histories stay per user and role. */
    @Test
    fun historiesArePerUserAndRoleAndCleared() {
        connect()
        speakOneSecond()
        // Clearing the recorded events leaves codes() showing only what the re-push reports.
        side.events.clear()
        // Without a route mode the re-push needs BLUETOOTH_CONNECT: refused, only logged, still success.
        assertEquals(Reply("success", null), speech("updateSessionConfig", session(user = "u2")))
        assertEquals(emptyList<Any?>(), codes())
        side.run("grant android.permission.BLUETOOTH_CONNECT")
        assertEquals(Reply("success", null), speech("updateSessionConfig", session(user = "u2")))
        // Only the codes in REPUSH are compared, so other status codes may appear between them.
        assertEquals(listOf("session_refreshed", "reconnecting", "connecting", "connected"), codes().filter { it in REPUSH })
        speakOneSecond()

        // The current user is now u2, so texts() reads u2's two new messages while u1 keeps its
        // own two.
        assertEquals(2, texts().size)
        assertEquals(2, texts(mapOf("userId" to "u1")).size)
        assertEquals(0, texts(mapOf("roleId" to "c2")).size)
        // clearChatHistory empties only the current user's history; u1's messages survive it.
        assertEquals(Reply("success", true), speech("clearChatHistory"))
        assertEquals(0, texts().size)
        assertEquals(2, texts(mapOf("userId" to "u1")).size)
        // clearCurrentUserChatHistories with an explicit userId removes that user's messages.
        assertEquals(Reply("success", true), speech("clearCurrentUserChatHistories", mapOf("userId" to "u1")))
        assertEquals(0, texts(mapOf("userId" to "u1")).size)
    }

    @Test
    fun standbyResumeStopAndClearSession() {
        connect()
        assertEquals(Reply("success", null), speech("enterStandbyMode"))
        assertEquals("standby", codes().last())
        // In standby the service exists, so the refusal carries the "session not ready" message
        // instead.
        assertEquals(Reply("error", "DEVICE_AUDIO_BLOCKED", "语音会话尚未就绪"), push())
        assertEquals(Reply("success", null), speech("exitStandbyMode"))

        side.events.clear()
        // Starting again while the service runs resumes it with a new character, and the first
        // status label is the resuming message.
        start(character = "c2")
        assertEquals("正在恢复语音", statuses().first()["label"])
        assertTrue("connected" in codes())
        assertEquals(Reply("success", null), push())

        assertEquals(Reply("success", null), speech("stopNativeConversation"))
        assertEquals(null, service())
        // After stopNativeConversation a push is refused as it was before any start.
        assertEquals("DEVICE_AUDIO_BLOCKED", push().value)
        assertEquals(Reply("success", null), speech("clearSession"))
        // clearSession forgets the configuration, so voice sessions are refused again.
        assertEquals("SPEECH_NOT_CONFIGURED", speech("startVoiceSession").value)
    }

    /** The last debug WAV written from device audio is played back. */
    @Test
    fun playLastBleDebugWavPlaysRecordedDeviceAudio() {
        // Before any device audio has been written there is nothing to play, so the reply is
        // false.
        assertEquals(Reply("success", false), speech("playLastBleDebugWav"))
        connect()
        push()
        val wav = File(side.context.filesDir, "ble-audio-debug").listFiles()!!.single()
        // A 44-byte WAV header plus 640 bytes for each of the ten packets in the single push.
        assertEquals(44L + 10 * 640, wav.length())
        assertEquals(Reply("success", true), speech("playLastBleDebugWav"))
    }

    /** Both reply at once; exitApp closes the screen; the test crash reports a caught exception, then throws one. */
    @Test
    fun exitAppAndTestCrash() {
        assertEquals(Reply("success", null), speech("exitApp"))
        assertTrue("exitApp closes the screen", side.activity.isFinishing)
        // The posted list is cleared so the assertion below sees only this test's report.
        CrashReport.postedExceptions.clear()
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The test crash is thrown on another thread, so the default handler records it instead of
        // letting it end the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
        try {
            assertEquals(Reply("success", null), speech("triggerBuglyTestCrash"))
            val deadline = System.currentTimeMillis() + 5000
            // Polls every 50 ms for up to five seconds until the uncaught exception arrives.
            while (synchronized(uncaught) { uncaught.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        } finally {
            // The previous handler is restored in finally so later tests run with the usual
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(listOf("bugly smoke test"), CrashReport.postedExceptions.map { it.message })
        assertEquals(listOf("bugly smoke test"), uncaught.map { it.message })
    }

    /** When Android refuses a background start, a notification brings the user back. */
    @Test
    fun blockedBackgroundStartShowsResumeNotification() {
        speech("configureSession", session())
        side.run("grant android.permission.RECORD_AUDIO android.permission.POST_NOTIFICATIONS")
        // The speech handler starts the service from the activity it was given.
        val app = side.activity
        val base = app.baseContext
        // The activity's base context is swapped by reflection for a wrapper whose
        // startForegroundService throws as Android does when a background start is not allowed.
        ReflectionHelpers.setField(app, "mBase", object : ContextWrapper(base) {
            override fun startForegroundService(service: Intent): ComponentName? =
                throw ForegroundServiceStartNotAllowedException("startForegroundService() not allowed due to mAllowStartForeground false")
        })
        // The real base context is put back in finally, even if start() throws.
        val reply = try { start() } finally { ReflectionHelpers.setField(app, "mBase", base) }
        assertEquals("SPEECH_START_BLOCKED", reply.value)
        assertFalse(reply.message.isNullOrBlank())
        assertEquals("回到 App 继续对话 | Momo 需要在前台开启麦克风会话", shownText(22002))
        // The notification's content intent opens MainActivity with wake_source set to
        // conversation_resume_required.
        val intent = shadowOf(notification(22002).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("conversation_resume_required", intent.getStringExtra("wake_source"))
        // The refused start leaves no service behind.
        assertEquals(null, service())
    }

    private fun notification(id: Int): Notification =
        shadowOf(side.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    private fun shownText(id: Int) = notification(id).extras.let {
        "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    companion object {
        const val SPEECH = "com.garderex.qiqi/speech_sdk"
        const val STATUS = "com.garderex.qiqi/conversation_status_events"
        const val HISTORY = "com.garderex.qiqi/chat_history_events"
        /**
         * The status codes a session re-push reports, in the order they are expected.
         */
        val REPUSH = setOf("session_refreshed", "reconnecting", "connecting", "connected")
    }
}
