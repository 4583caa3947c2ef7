/*
 * Checks startup through DartSide: the channels MainActivity registers, an audio reply, and when
 * the crash reporter's appId gets set. That happens either from onCreate once the saved agreements
 * flag is true, or from the bugly channel. Each test gets its own activity, and the static
 * CrashReport appId is cleared first, so one test's setup cannot carry into the next.
 */
package com.garderex.qiqi_flutter

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val side = DartSide.start(out = {})
    private val app get() = side.context as QiqiFlutterApplication

    @Before
    fun forgetCrashReporter() {
        // The stand-in is one object for the whole test run; each test starts from "never initialised".
        ReflectionHelpers.setStaticField(CrashReport::class.java, "appId", null)
    }

    @After
    fun stop() = side.stop()

    @Test
    fun startRegistersTheSevenChannelsAndAudioAnswers() {
        assertTrue(side.context is QiqiFlutterApplication)
        // The set must match exactly, so a channel added or dropped fails this test.
        assertEquals(
            setOf("audio", "bluetooth", "classic_bluetooth", "speech_sdk", "chat_history_events", "bugly", "conversation_status_events")
                .map { "com.garderex.qiqi/$it" }.toSet(),
            side.messenger.handlers.keys,
        )
        val reply = side.call("com.garderex.qiqi/audio", "getPlaybackVolumePercent")!!
        assertEquals("success", reply.kind)
        assertTrue(reply.value is Int)
        assertEquals("notImplemented", side.call("com.garderex.qiqi/audio", "noSuchMethod")!!.kind)
    }

    /** onCreate starts the crash reporter only once Flutter saved the agreements as accepted. */
    @Test
    fun crashReporterStartsOnlyAfterAgreementsAccepted() {
        // No agreement flag is saved yet, so onCreate must leave appId null.
        app.onCreate()
        assertNull(CrashReport.appId)

        // commit writes synchronously, so the following onCreate already reads the flag.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.initial_agreements_accepted", true).commit()
        app.onCreate()
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.appId)
        assertEquals("1.1.16", CrashReport.appVersion)
    }

    /** initializeBugly from Flutter starts the reporter once; a repeat is answered but not rerun. */
    @Test
    fun initializeBuglyStartsTheReporterOnce() {
        val reply = side.call("com.garderex.qiqi/bugly", "initializeBugly")!!
        assertEquals(Reply("success", true), reply)
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.appId)

        // With appId cleared, a second call still answers true but leaves appId null, showing the
        // start is not run again.
        ReflectionHelpers.setStaticField(CrashReport::class.java, "appId", null)
        assertEquals(Reply("success", true), side.call("com.garderex.qiqi/bugly", "initializeBugly"))
        assertNull(CrashReport.appId)
        assertEquals("notImplemented", side.call("com.garderex.qiqi/bugly", "other")!!.kind)
    }
}
