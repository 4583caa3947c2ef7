/*
 * Stand-in for the crash reporter SDK's CrashReport. The real SDK reports to a remote crash
 * service, which must not be contacted here: this one logs and remembers what the app asked for,
 * and sends nothing anywhere.
 */
package com.tencent.bugly.crashreport

import android.content.Context
import android.util.Log

object CrashReport {
    var appId: String? = null
        private set
    var appVersion: String? = null
        private set
    val postedExceptions = mutableListOf<Throwable>()

    @JvmStatic
    fun initCrashReport(context: Context, appId: String, isDebug: Boolean) {
        this.appId = appId
        Log.i("CrashReport", "initCrashReport appId=$appId debug=$isDebug (stand-in, sends nothing)")
    }

    @JvmStatic
    fun setAppVersion(context: Context, version: String) {
        appVersion = version
    }

    @JvmStatic
    fun postCatchedException(thr: Throwable) {
        postedExceptions.add(thr)
        Log.w("CrashReport", "postCatchedException (stand-in, sends nothing)", thr)
    }
}
