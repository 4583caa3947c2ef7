/*
 * Starts Bugly crash reporting at most once per process. It starts at launch when a stored flag
 * shows the agreements were already accepted, or later when Flutter calls in after showing them.
 * The flag is read from the SharedPreferences file written by Flutter's shared_preferences plugin,
 * whose keys carry a "flutter." prefix.
 */
package com.garderex.qiqi_flutter

import android.app.Application
import android.content.Context
import android.util.Log
import com.tencent.bugly.crashreport.CrashReport

class QiqiFlutterApplication : Application() {
    private var buglyInitialized = false

    override fun onCreate() {
        super.onCreate()

        // 如果已同意协议，启动时尽早接入 Bugly。
        if (hasAgreementsAccepted()) {
            initializeBugly()
        }
    }

    fun initializeBuglyFromFlutter() {
        if (buglyInitialized) {
            return
        }
        initializeBugly()
    }

    private fun hasAgreementsAccepted(): Boolean {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Defaults to false when the key is absent, for example on first launch before Dart has
        // written it.
        return prefs.getBoolean("flutter.initial_agreements_accepted", false)
    }

    private fun initializeBugly() {
        if (!buglyInitialized) {
            val buglyAppId = "YOUR_BUGLY_APP_ID".trim()
            // Trimming first means an id made only of whitespace counts as blank, so
            // initialization is skipped with a warning.
            if (buglyAppId.isBlank()) {
                Log.w(TAG, "Skip Bugly initialization: BUGLY_APP_ID is empty")
            } else {
                try {
                    CrashReport.initCrashReport(applicationContext, buglyAppId, false)
                    CrashReport.setAppVersion(applicationContext, "1.1.16")
                    buglyInitialized = true
                    Log.i(TAG, "Bugly initialized successfully")
                } catch (error: Throwable) {
                    Log.e(TAG, "Bugly initialization failed, continue app startup", error)
                }
            }
        }
    }

    companion object {
        private const val TAG = "QiqiFlutterApp"
    }
}
