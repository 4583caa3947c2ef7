package com.garderex.qiqi_flutter.voice

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder.AudioSource
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.garderex.qiqi_flutter.DartSide
import com.velriria.multimodal_dialog.data.IDialogCallback
import com.velriria.multimodal_dialog.data.TYError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Collections

/** The audio routes and the rules of TongyiConversationService, driven through the speech channel. */
@RunWith(RobolectricTestRunner::class)
class ConversationServiceTest {
    /** Status codes with the clock of the main looper when each was reported. */
    private val timedCodes = mutableListOf<Pair<Long, String>>()
    private val side = DartSide.start(out = { line ->
        Regex("code=(\\w+)").find(line)?.let { timedCodes += SystemClock.uptimeMillis() to it.groupValues[1] }
    })
    private val am = side.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val manufacturer = Build.MANUFACTURER
    private val speech = javaClass.getResource("/opus/packets.hex")!!.readText().lines()
        .filter { it.isNotBlank() }.map { DartSide.hexBytes(it.trim()) }.reduce { a, b -> a + b }
    /** [packets] 20 ms Opus packets of silence, each padded to the 40 bytes of the speech packets. */
    private fun silence(packets: Int) = DartSide.hexBytes(("4b411e06e379c8c957c0" + "00".repeat(30)).repeat(packets))

    /** The microphone: real time, silent or a loud square wave; the sources of the recorders read. */
    @Volatile
    private var micLoud = false
    private val micSources = Collections.synchronizedSet(mutableSetOf<Int>())
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 32L)
            for (i in 0 until sizeInBytes step 2) {
                val sample = if (!micLoud) 0 else if (i % 64 < 32) 3000 else -3000
                audioData[offsetInBytes + i] = sample.toByte()
                audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
            }
            return sizeInBytes
        }
    }
    /** Usages of the audio tracks the player wrote to. */
    private val playedUsages = Collections.synchronizedList(mutableListOf<Int>())
    private val tracks = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> playedUsages += track.audioAttributes.usage }

    init {
        ShadowAudioRecord.setSourceProvider { record -> micSources += record.audioSource; mic }
        ShadowAudioTrack.addAudioDataListener(tracks)
    }

    @After
    fun stop() {
        side.stop()
        ShadowAudioTrack.removeAudioDataListener(tracks)
        ShadowAudioTrack.setRoutedDevice(null)
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
    }

    private fun call(method: String, args: Any? = null) = side.call(SPEECH, method, args)!!

    private fun session(endpoint: String = "wss://dialog.invalid/ws") {
        call("configureSession", mapOf("token" to "t", "endpoint" to endpoint, "workspaceId" to "w", "appId" to "a", "userId" to "u1"))
        side.run("grant android.permission.RECORD_AUDIO android.permission.BLUETOOTH_CONNECT")
        side.listen(STATUS)
    }

    private fun start(route: String, character: Map<String, String> = emptyMap()) = call(
        "startNativeConversation",
        mapOf("deviceId" to "d1", "deviceName" to "QIQI", "characterId" to "c1", "characterName" to "Momo", "audioRouteMode" to route) + character,
    )

    private fun push(payload: ByteArray = speech) = call(
        "pushDeviceRecordingFrame",
        mapOf("payload" to payload, "audioType" to 1, "source" to 1, "opusFrameCount" to payload.size / 40, "opusFrameSize" to 40),
    )

    private fun codes() = side.events.filter { it.first == STATUS }.map { (it.second as Map<*, *>)["code"] }

    private fun heard() = codes().count { it == "user_transcript" }

    private fun service() = side.services[TongyiConversationService::class.java]?.get() as TongyiConversationService?

    /** Lets [ms] pass on the wall clock too, which the service's silence and device-input timers read. */
    private fun realTime(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(50)
            side.letTimePass(50)
        }
    }

    private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    private fun offer(vararg devices: AudioDeviceInfo) {
        shadowOf(am).setAvailableCommunicationDevices(devices.toList())
        shadowOf(am).setOutputDevices(devices.toList())
        shadowOf(am).setInputDevices(devices.filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO })
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true)
    }

    data class Route(val audioMode: Int, val playbackUsage: Int?, val micSources: Set<Int>, val status: Any?)

    /** Starts [route], lets its route checks run and the dialog answer one second of device audio. */
    private fun route(route: String): Route {
        micSources.clear()
        playedUsages.clear()
        side.events.clear()
        start(route)
        side.letTimePass(1500)
        val mode = am.mode
        repeat(5) { push() }
        realTime(2000) { playedUsages.isNotEmpty() }
        return Route(mode, playedUsages.firstOrNull(), micSources.toSet(), codes().lastOrNull { it in ROUTE_STATUS })
    }

    /** Each route mode sets its audio mode, playback usage and recorder source, and reports its route. */
    @Test
    fun routeModesSetAudioModePlaybackAndRecorder() {
        session()
        val media = Route(AudioManager.MODE_NORMAL, AudioAttributes.USAGE_MEDIA, setOf(AudioSource.VOICE_RECOGNITION), "phone_mode_ready")
        assertEquals(media, route("phone_mic_only"))
        assertTrue("no Bluetooth media device: loudspeaker", am.isSpeakerphoneOn)
        call("stopNativeConversation")

        val a2dp = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        offer(a2dp)
        assertEquals(media, route("android_phone_mode"))
        assertEquals(a2dp, am.communicationDevice)
        assertFalse(am.isSpeakerphoneOn)
        call("stopNativeConversation")

        side.run("connected headset 00:11:22:33:44:55")
        val callRoute = Route(AudioManager.MODE_IN_COMMUNICATION, AudioAttributes.USAGE_VOICE_COMMUNICATION, setOf(AudioSource.VOICE_COMMUNICATION), "bluetooth_route_ready")
        assertEquals(callRoute, route("android_nonstandard_prefer_hfp"))
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, am.communicationDevice?.type)
        call("stopNativeConversation")
        assertEquals(AudioManager.MODE_NORMAL, am.mode)

        assertEquals(callRoute, route("bluetooth_headset"))
        // The call route holds voice-call focus; losing it ends the conversation.
        val focus = shadowOf(am).lastAudioFocusRequest
        assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType)
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        side.settle()
        assertEquals("stopped", codes().last())
        assertEquals(null, service())

        // On a Huawei phone the BLE Opus route records nothing itself and clears the call route.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
        assertEquals(Route(AudioManager.MODE_NORMAL, AudioAttributes.USAGE_MEDIA, emptySet(), "bluetooth_route_connecting"), route("android_huawei_ble_opus"))
        assertEquals(null, am.communicationDevice)
    }

    /** Route choice: refused focus, a call route that never comes up, and a silent call microphone. */
    @Test
    fun callRoutesFallBackAndRecoverFromSilence() {
        session()
        val sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        val a2dp = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        offer(sco, a2dp)
        ShadowAudioTrack.setRoutedDevice(a2dp)
        // Focus refused: the Bluetooth mode becomes phone_mic_only.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        assertEquals(Route(AudioManager.MODE_NORMAL, AudioAttributes.USAGE_MEDIA, setOf(AudioSource.VOICE_RECOGNITION), "phone_mode_ready"), route("bluetooth_headset"))
        call("stopNativeConversation")
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)

        // SCO never comes up: after eight checks a call route moves to Bluetooth media...
        micSources.clear()
        start("bluetooth_headset")
        side.letTimePass(3500)
        assertEquals("bluetooth_media_route_ready", codes().last())
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        realTime(500) { micSources.isNotEmpty() }
        assertEquals(setOf(AudioSource.VOICE_RECOGNITION), micSources.toSet())
        call("stopNativeConversation")
        // ...while a non-standard headset reports a route error.
        start("android_nonstandard_prefer_hfp")
        side.letTimePass(3500)
        assertEquals("conversation_error", codes().last())
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        call("stopNativeConversation")

        // SCO up but the microphone silent: five silent seconds stop SCO, which restarts 1.5 s later.
        side.run("connected headset 00:11:22:33:44:55")
        start("bluetooth_headset")
        side.letTimePass(1500)
        assertEquals("bluetooth_route_ready", codes().last())
        realTime(9000) { am.mode == AudioManager.MODE_NORMAL }
        assertEquals(null, am.communicationDevice)
        side.letTimePass(1600)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    }

    /** Rule: how dialog errors are classified; only network errors reconnect. */
    @Test
    fun dialogErrorsAreClassified() {
        session()
        start("phone_mic_only")
        val dialog = ReflectionHelpers.getField<IDialogCallback>(service(), "dialogCallback")
        val expected = listOf(
            null to "sdk_error", TYError(7, "other") to "sdk_error",
            TYError(401, null) to "auth_failed", TYError(0, "401 Unauthorized") to "auth_failed",
            TYError(0, "quota limit") to "quota_exceeded", TYError(422, "") to "init_limited",
            TYError(0, "Connect failed") to "connect_failed", TYError(40020000, "") to "service_unavailable",
            TYError(1004, "") to "channel_error", TYError(0, "server error") to "internal_error",
            TYError(0, "idle timeout") to "conversation_idle", TYError(0, "TooManyInterrupt") to "too_many_interrupts",
            TYError(0, "RequestToSpeak") to "request_conflict", TYError(0, "TaskFailed") to "task_failed",
            TYError(0, "audio session lost") to "audio_error",
            TYError(0, "network timeout") to "network_error", TYError(1003, "") to "network_error",
        )
        for ((error, code) in expected) {
            side.events.clear()
            dialog.onErrorReceived(error)
            side.settle()
            assertEquals("${error?.key} ${error?.message}", code, codes().first())
            assertEquals(if (code == "network_error") listOf(code, "reconnecting") else listOf(code), codes())
            if (code == "network_error") side.letTimePass(3000)
        }
    }

    /** Rule: an unreachable endpoint retries with doubling, jittered delays capped at 30 s, then fails. */
    @Test
    fun reconnectBackOffDoublesUpToItsCap() {
        session(endpoint = "https://dialog.invalid/ws")
        start("phone_mic_only")
        while (timedCodes.count { it.second == "network_error" } < 11 && SystemClock.uptimeMillis() < 600_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            side.settle()
        }
        val retries = timedCodes.filter { it.second == "reconnecting" }.map { it.first }
        assertEquals(10, retries.size)
        retries.zipWithNext { a, b -> b - a }.forEachIndexed { attempt, delay ->
            val base = minOf(2000L shl attempt, 30_000L)
            assertTrue("retry ${attempt + 1} after $delay ms", delay in base * 3 / 4 - 100..base * 5 / 4 + 100)
        }
        assertEquals("failed", codes().last())
        val nm = side.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("语音连接失败，请重试", shadowOf(nm).getNotification(22001).extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    /**
     * Rule: device audio takes over from the phone microphone only once it is not silent, and a run
     * of silent device chunks hands the microphone back before the 2 s guard would.
     */
    @Test
    fun deviceInputNeedsSoundAndEndsOnSilence() {
        session()
        start("phone_mic_only")
        // Ten spoken chunks (6400 bytes) activate device input: the loud microphone is held back.
        push()
        micLoud = true
        realTime(1000)
        micLoud = false
        side.settle()
        assertEquals(0, heard())
        // One fading chunk, then fifteen silent ones end device input: the microphone is heard at once.
        push(silence(20))
        micLoud = true
        realTime(1600) { heard() > 0 }
        micLoud = false
        assertEquals(1, heard())
        // Silent chunks alone, however many, do not take over the microphone.
        push(silence(12))
        micLoud = true
        realTime(1600) { heard() > 1 }
        micLoud = false
        assertEquals(2, heard())
    }

    /** Rule: the character's prompt and language become the request's prompt parameters. */
    @Test
    fun promptAndLanguageBecomePromptParameters() {
        session()
        start("phone_mic_only", mapOf("characterLanguage" to "English (US)", "characterPrompt" to """{"avatar":"A calm cat","style":"short"}"""))
        val role = "Role profile for Momo. Keep all replies in English unless the user explicitly asks to switch languages.\n\nA calm cat"
        val english = "Important: always reply in English by default. Do not reply in Chinese unless the user explicitly asks to switch languages."
        assertEquals("{avatar=$role, style=$english\n\nshort, prompt=$role, name=Momo, language=en-US}", promptParams())
        // A running conversation takes a new character at once; plain text is the role as it is.
        start("phone_mic_only", mapOf("characterName" to "Mimi", "characterLanguage" to "中文", "characterPrompt" to "你是猫"))
        val chinese = "重要：默认始终使用中文回复。只有当用户明确要求切换到其他语言时，才改用其他语言。"
        assertEquals("{prompt=你是猫, avatar=你是猫, style=$chinese, name=Mimi, language=zh-CN}", promptParams())
    }

    /** The prompt parameters of the last request the service built, as it logs them. */
    private fun promptParams() = ShadowLog.getLogsForTag("TongyiConversationSvc").map { it.msg }
        .last { it.startsWith("buildRequestParams userPromptParams=") }
        .removePrefix("buildRequestParams userPromptParams=").substringBefore(" tongyiUserId=")

    companion object {
        const val SPEECH = "com.garderex.qiqi/speech_sdk"
        const val STATUS = "com.garderex.qiqi/conversation_status_events"
        val ROUTE_STATUS = setOf(
            "phone_mode_ready", "bluetooth_route_connecting", "bluetooth_route_ready", "bluetooth_route_failed",
            "bluetooth_media_route_ready", "conversation_error",
        )
    }
}
