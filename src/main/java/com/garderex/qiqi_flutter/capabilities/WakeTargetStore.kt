/*
 * Keeps a single wake target in private shared preferences and rebuilds it as a WakeTarget; save
 * stores the MAC upper-cased and trimmed, and clear removes both keys.
 */
package com.garderex.qiqi_flutter.capabilities

import android.content.Context

object WakeTargetStore {
    private const val PREFS_NAME = "bluetooth_wake_target"
    private const val KEY_MAC = "target_mac"
    private const val KEY_NAME = "target_name"

    fun save(context: Context, mac: String, name: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_MAC, mac.uppercase().trim())
            .putString(KEY_NAME, name.trim())
            .apply()
    }

    fun get(context: Context): WakeTarget? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A target is returned only when both the MAC and the name were stored; if either is
        // missing the result is null.
        val mac = prefs.getString(KEY_MAC, null) ?: return null
        val name = prefs.getString(KEY_NAME, null) ?: return null
        return WakeTarget(mac, name)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
