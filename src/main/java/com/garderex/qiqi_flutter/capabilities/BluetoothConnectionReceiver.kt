/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts by checking the event's device against
 * the stored wake target, then starting or stopping BluetoothWakeService. Every step goes to
 * logcat and, through saveLog, into one private SharedPreferences string that getSavedLogs reads
 * back, so both must keep using PREFS_NAME and KEY_LOGS. If no target is stored, or the device
 * does not match, handling ends after the event is logged.
 */
package com.garderex.qiqi_flutter.capabilities

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives ACL_CONNECTED / ACL_DISCONNECTED broadcasts and starts or stops
 * [BluetoothWakeService] when the event matches the saved wake target.
 *
 * Log is saved to SharedPreferences for in-app review.
 */
class BluetoothConnectionReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "QiqiBTWake"
        const val PREFS_NAME = "bluetooth_wake_receiver_logs"
        const val KEY_LOGS = "receiver_logs"
        /**
         * Returns the stored entries, newest first, or a fixed placeholder if nothing has been
         * saved yet. The elvis repeats that default because getString is typed as nullable.
         */
        fun getSavedLogs(context: Context): String {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LOGS, "(暂无日志)") ?: "(暂无日志)"
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The timestamp is taken once per broadcast, so every entry written for one event carries
        // the same time.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // When the extra is absent, both name and address become "unknown", and those are the
        // values the target check compares.
        val name = device?.name ?: "unknown"
        val address = device?.address ?: "unknown"

        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val msg = "[$time] ACL_CONNECTED: name=$name, address=$address"
                Log.i(TAG, msg)
                saveLog(context, msg)

                val target = WakeTargetStore.get(context)
                if (target == null) {
                    val msgNoTarget = "[$time] No wake target set, ignoring"
                    Log.i(TAG, msgNoTarget)
                    saveLog(context, msgNoTarget)
                    return
                }

                val isMatch = target.matches(address, name)
                val matchMsg = "[$time] Target check: saved=${target.mac} / event=$address / match=$isMatch"
                Log.i(TAG, matchMsg)
                saveLog(context, matchMsg)

                if (!isMatch) return

                // The catch records the failure message in the saved log instead of letting the
                // exception escape onReceive.
                try {
                    BluetoothWakeService.start(context, name, address)
                    val serviceMsg = "[$time] Wake service started for $name"
                    Log.i(TAG, serviceMsg)
                    saveLog(context, serviceMsg)
                } catch (e: Exception) {
                    Log.e(TAG, "[$time] Failed to start wake service: ${e.message}", e)
                    saveLog(context, "[$time] Wake service start failed: ${e.message}")
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val msg = "[$time] ACL_DISCONNECTED: name=$name, address=$address"
                Log.i(TAG, msg)
                saveLog(context, msg)

                // The disconnect is always logged, but the service is stopped only when a target
                // exists and matches this device.
                val target = WakeTargetStore.get(context) ?: return
                if (!target.matches(address, name)) return

                BluetoothWakeService.stop(context)
                val stopMsg = "[$time] Wake service stopped (device disconnected)"
                Log.i(TAG, stopMsg)
                saveLog(context, stopMsg)
            }
        }
    }

    // 保存到 SharedPreferences，新日志在前，最多保留 100 条
    private fun saveLog(context: Context, message: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_LOGS, "") ?: ""
        // Blank pieces are dropped, so the empty default turns into an empty list rather than one
        // empty entry.
        val lines = existing.split("\n").filter { it.isNotBlank() }.toMutableList()
        lines.add(0, message)
        // Example: with 100 entries stored, the new message becomes index 0, and the old index 99
        // falls outside take(100) and is discarded.
        val trimmed = lines.take(100).joinToString("\n")
        // Each event rewrites the whole string; apply() commits the change asynchronously.
        prefs.edit().putString(KEY_LOGS, trimmed).apply()
    }
}
