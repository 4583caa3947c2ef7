/*
 * Picks and opens the vendor-specific settings screens where a user can let this app auto-start or
 * run in the background. getAutoStartCandidates matches the lowercased Build.BRAND and
 * Build.MANUFACTURER against substring helpers and returns an ordered list of component targets.
 * openAutoStartOrFallback launches those targets in turn until one starts, then falls back to the
 * app-details page. openBatteryOptimizationSettings runs its own three-step chain, and
 * autoStartGuideText reuses the same helpers to pick instruction text. No state is kept between
 * calls; each call reads Build again.
 */
package com.garderex.qiqi_flutter.capabilities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Auto-start / battery optimization helper — detects manufacturer and opens
 * the appropriate permission management screen.
 *
 * Manufacturers with specific intents:
 *  - Huawei / Honor
 *  - Xiaomi / Redmi / POCO
 *  - OPPO / OnePlus / Realme
 *  - vivo / iQOO
 *  - Meizu
 *  - Samsung
 *
 * Falls back to app details settings for unknown manufacturers.
 */
object AutoStartHelper {

    /**
     * Every Log call in this object uses this single tag, so all of its output can be filtered
     * together.
     */
    private const val TAG = "QiqiBTAutoStart"

    /**
     * pkg and cls together form an explicit ComponentName for the launch, while label is used only
     * in log lines.
     */
    data class CandidateIntent(
        val pkg: String,
        val cls: String,
        val label: String,
    )

    /** Returns the candidate intents for the current device, or empty list for unknown brands. */
    fun getAutoStartCandidates(): List<CandidateIntent> {
        /**
         * Lowercasing and trimming let the substring helpers match whatever case or padding the
         * vendor put in these fields.
         */
        val brand = Build.BRAND.lowercase().trim()
        val manufacturer = Build.MANUFACTURER.lowercase().trim()

        /**
         * Branches are tested top to bottom and the first match wins, so a device whose fields hit
         * two families only gets the earlier branch's list.
         */
        return when {
            // Both of these families share one four-entry list; the last entry uses a different
            // package, for devices that carry only that one.
            isHuawei(brand, manufacturer) || isHonor(brand, manufacturer) -> listOf(
                CandidateIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", "启动管理"),
                CandidateIntent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity", "应用启动管理"),
                CandidateIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", "受保护应用"),
                CandidateIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity", "启动管理 (Honor)"),
            )

            isXiaomi(brand, manufacturer) -> listOf(
                CandidateIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", "自启动管理"),
            )

            isOppoFamily(brand, manufacturer) -> listOf(
                CandidateIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity", "自启动管理"),
                CandidateIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity", "自启动管理 (oppo.safe)"),
                CandidateIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity", "启动应用管理"),
            )

            isVivoFamily(brand, manufacturer) -> listOf(
                CandidateIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity", "后台启动管理"),
                CandidateIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity", "白名单"),
                CandidateIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager", "后台启动管理 (iQOO)"),
            )

            // This check and the next are written inline rather than as helpers, so
            // autoStartGuideText does not recognise these two makers and gives them the generic
            // text.
            brand.contains("meizu") || manufacturer.contains("meizu") -> listOf(
                CandidateIntent("com.meizu.safe", "com.meizu.safe.security.SettingsActivity", "权限管理"),
            )

            brand.contains("samsung") || manufacturer.contains("samsung") -> listOf(
                CandidateIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity", "电池优化"),
            )

            else -> emptyList()
        }
    }

    /**
     * Try each OEM-specific intent in order; return true on first success.
     * Falls back to app details settings if all OEM intents fail.
     */
    fun openAutoStartOrFallback(context: Context): Boolean {
        // The list order is the order in which the targets are tried.
        for (candidate in getAutoStartCandidates()) {
            val intent = Intent()
            // The target is set as an explicit component, so a missing package or class makes
            // startActivity throw; the catch below logs the failure and the loop moves on.
            intent.component = ComponentName(candidate.pkg, candidate.cls)
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                Log.i(TAG, "Opened ${candidate.label} (${candidate.pkg}/${candidate.cls})")
                // Success means only that startActivity did not throw, not that the user changed
                // any setting; the remaining candidates are skipped.
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Failed ${candidate.label}: ${e.javaClass.simpleName} ${e.message}")
            }
        }
        // Reached when the list is empty (unknown brand) or every candidate threw; the app-details
        // result becomes this method's result.
        return openAppSettings(context)
    }

    /**
     * Try to open battery optimization settings for the current app.
     * Tries multiple intent variants in order.
     */
    fun openBatteryOptimizationSettings(context: Context): Boolean {
        // 1. Direct request dialog
        try {
            // The package: URI names this app, so the request is about this app alone rather than
            // a list of all apps.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "Opened battery optimization request dialog")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Battery request dialog failed: ${e.javaClass.simpleName} ${e.message}")
        }

        // 2. App battery optimization settings page
        try {
            // No data URI is set here, since this action opens a list covering all apps.
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "Opened battery optimization settings page (fallback 2)")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Battery settings page failed: ${e.javaClass.simpleName} ${e.message}")
        }

        // 3. App details settings (ultimate fallback)
        return try {
            // Same launch as openAppSettings, written inline so its log lines name the battery
            // chain.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "Opened app details (battery optimization fallback 3)")
            true
        } catch (e: Exception) {
            // Only this final failure logs at error level and returns false; the earlier failures
            // only warn and fall through to the next step.
            Log.e(TAG, "Failed to open app settings: ${e.message}")
            false
        }
    }

    /**
     * reason appears only in the log text; the shown caller passes nothing, so it is always
     * "fallback".
     */
    private fun openAppSettings(context: Context, reason: String = "fallback"): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "Opened app details ($reason)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open app settings ($reason): ${e.message}")
            false
        }
    }

    /** Provide user-friendly guide text for the current manufacturer. */
    fun autoStartGuideText(): String {
        // Unlike getAutoStartCandidates, this does not trim, and a null field becomes "", which
        // matches no helper and leads to the generic text.
        val brand = Build.BRAND?.lowercase() ?: ""
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""

        // Here isHuawei and isHonor are separate branches, with isHuawei checked first, so a
        // device matching both gets the first text.
        return when {
            isXiaomi(brand, manufacturer) ->
                "请在打开的页面中找到本应用，开启「自启动」。"
            isHuawei(brand, manufacturer) ->
                "请找到本应用，关闭「自动管理」，并开启「允许自启动」「允许关联启动」「允许后台活动」。"
            isHonor(brand, manufacturer) ->
                "请进入「应用启动管理」，找到本应用，关闭「自动管理」，并开启「允许自启动」「允许关联启动」「允许后台活动」。"
            isOppoFamily(brand, manufacturer) ->
                "请找到本应用，开启「允许自启动」或「允许后台活动」。如果没有该开关，请进入「电池」并选择「不限制」。"
            isVivoFamily(brand, manufacturer) ->
                "请找到本应用，开启「自启动」和「后台运行」。如果没有该开关，请进入「电池」并选择「后台高耗电允许」。"
            else ->
                "请在应用详情页中进入「电池」「后台运行」或「权限」相关设置，允许应用后台运行。"
        }
    }

    /** Returns the raw manufacturer string. */
    fun getManufacturer(): String {
        // Returned exactly as Build gives it, not lowercased or trimmed as the matching code does.
        return Build.MANUFACTURER
    }

    /**
     * Three brand tokens are checked, but only one token is checked against the manufacturer.
     */
    private fun isXiaomi(brand: String, manufacturer: String): Boolean {
        return brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") ||
                manufacturer.contains("xiaomi")
    }

    private fun isHuawei(brand: String, manufacturer: String): Boolean {
        return brand.contains("huawei") || manufacturer.contains("huawei")
    }

    private fun isHonor(brand: String, manufacturer: String): Boolean {
        return brand.contains("honor") || manufacturer.contains("honor")
    }

    /**
     * contains matches anywhere in the string, so a value that merely includes one of these tokens
     * is enough to match.
     */
    private fun isOppoFamily(brand: String, manufacturer: String): Boolean {
        return brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") ||
                manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")
    }

    /**
     * A hit on either field is enough; the family check is an OR over four substring tests.
     */
    private fun isVivoFamily(brand: String, manufacturer: String): Boolean {
        return brand.contains("vivo") || brand.contains("iqoo") ||
                manufacturer.contains("vivo") || manufacturer.contains("iqoo")
    }
}
