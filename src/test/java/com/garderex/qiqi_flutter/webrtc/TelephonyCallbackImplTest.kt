/*
 * Checks that TelephonyCallbackImpl passes call-state changes to a listener only if
 * READ_PHONE_STATE was granted when it registered, and only until it is unregistered. The shadow
 * TelephonyManager steps each call through ringing, off-hook and idle, and the listener records
 * one word per callback.
 */
package com.garderex.qiqi_flutter.webrtc

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.utils.d.b
import org.webrtc.utils.d.d.TelephonyCallbackImpl

/** The call-state listener gets ringing, off-hook and idle while registered with READ_PHONE_STATE. */
@RunWith(RobolectricTestRunner::class)
class TelephonyCallbackImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val heard = mutableListOf<String>()
    /**
     * Records which of the three callbacks ran, in order, so one list shows every state heard.
     */
    private val listener = object : b {
        override fun a() { heard += "ringing" }
        override fun b() { heard += "offhook" }
        override fun c() { heard += "idle" }
    }

    private fun callGoesThrough() = listOf(
        TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE,
    ).forEach { telephony.setCallState(it) }

    @Test
    fun listenerHearsCallStatesOnlyWhileRegisteredWithPermission() {
        // This instance registers before the permission is granted, so it hears nothing.
        val withoutPermission = TelephonyCallbackImpl()
        withoutPermission.a(app, listener)
        callGoesThrough()
        assertEquals(emptyList<String>(), heard)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val callback = TelephonyCallbackImpl()
        callback.a(app, listener)
        heard.clear()
        callGoesThrough()
        assertEquals(listOf("ringing", "offhook", "idle"), heard)

        // After the no-argument a(), the listener hears nothing more.
        callback.a()
        heard.clear()
        callGoesThrough()
        assertEquals(emptyList<String>(), heard)
    }
}
