/*
 * Runs a foreground service while the wake target is connected. It shows an ongoing low-priority
 * notification, and tapping it opens MainActivity with the device name and address as extras.
 * Callers use the companion: start passes the device details as extras, stop ends the service, and
 * isRunning searches the running-service list. onCreate creates the notification channel before
 * onStartCommand posts the notification, because on API 26+ the notification needs that channel to
 * exist.
 */
package com.garderex.qiqi_flutter.capabilities

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.garderex.qiqi_flutter.MainActivity
import com.garderex.qiqi_flutter.R

/**
 * Foreground service that runs while the saved Bluetooth wake target is connected.
 *
 * Started by `BluetoothConnectionReceiver` on the target's ACL_CONNECTED and
 * stopped by it on ACL_DISCONNECTED. The service shows an ongoing
 * notification; tapping it opens [MainActivity].
 */
class BluetoothWakeService : Service() {

    companion object {
        const val TAG = "QiqiBTWake"
        const val NOTIFICATION_ID = 2001
        const val CHANNEL_ID = "bluetooth_wake_channel"

        const val EXTRA_DEVICE_NAME = "device_name"
        const val EXTRA_DEVICE_ADDRESS = "device_address"

        /**
         * On API 26+ startForegroundService is used, and it requires the service to call
         * startForeground shortly afterwards; onStartCommand does so on every start.
         */
        fun start(context: Context, deviceName: String, deviceAddress: String) {
            val intent = Intent(context, BluetoothWakeService::class.java).apply {
                putExtra(EXTRA_DEVICE_NAME, deviceName)
                putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BluetoothWakeService::class.java))
        }

        /**
         * Compares each running service's class name with this class. It returns false if no
         * ActivityManager is available or no entry matches.
         */
        fun isRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BluetoothWakeService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        Log.i(TAG, "Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the system restarts the service under START_STICKY, the intent can be null, so the
        // name falls back to "QiQi" and the address to an empty string.
        val deviceName = intent?.getStringExtra(EXTRA_DEVICE_NAME) ?: "QiQi"
        val deviceAddress = intent?.getStringExtra(EXTRA_DEVICE_ADDRESS) ?: ""

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("wake_source", "bluetooth_acl_connected")
            putExtra("device_name", deviceName)
            putExtra("device_address", deviceAddress)
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each start updates the extras of the same
        // pending intent instead of creating another one; FLAG_IMMUTABLE keeps them from being
        // altered afterwards.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("$deviceName 已连接")
            .setContentText("点击打开 QiQiChat 开始对话")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()

        // Runs on every start command, so starting again for another device replaces the
        // notification under the same ID.
        startForeground(NOTIFICATION_ID, notification)
        Log.i(TAG, "Foreground service started for $deviceName ($deviceAddress)")

        // START_STICKY asks the system to recreate the service after it is killed. The null-intent
        // defaults above cover that restart.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "Service destroyed")
        super.onDestroy()
    }

    /**
     * Only started, never bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's
        // PRIORITY_LOW applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "蓝牙设备连接",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "蓝牙设备连接状态通知"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }
}
