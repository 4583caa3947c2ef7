package com.garderex.qiqi_flutter.voice

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.garderex.qiqi_flutter.capabilities.AutoStartHelper

/**
 * Huawei/Honor checks for the voice service. The brand-or-manufacturer test is the one
 * AutoStartHelper uses, and the battery-optimisation screen is opened through AutoStartHelper.
 */
object HuaweiCompatibilityHelper {
    fun isHuaweiDevice(): Boolean {
        val brand = Build.BRAND.lowercase().trim()
        val manufacturer = Build.MANUFACTURER.lowercase().trim()
        return brand.contains("huawei") || manufacturer.contains("huawei") ||
                brand.contains("honor") || manufacturer.contains("honor")
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun guideUserToBackgroundSettings(context: Context) {
        AutoStartHelper.openBatteryOptimizationSettings(context)
    }
}
