/*
 * Detects the device maker from Build fields, checks and requests battery-optimization exemption,
 * gives an auto-start settings screen for two maker groups, and reads hotspot state. The functions
 * are stateless and independent of each other. isIntentResolvable lets a caller test a returned
 * intent before starting it.
 */
package cn.fendatec.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Device-maker checks and settings screens that keep the Emergency Link alive in the background.
 */
object OemHelper {
    private const val WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED"
    private const val EXTRA_WIFI_AP_STATE = "wifi_state"
    private const val WIFI_AP_STATE_ENABLED = 13

    /**
     * True when MANUFACTURER or BRAND equals any given name, ignoring case; it is whole-field
     * equality, not a prefix or substring match.
     */
    private fun makerIs(vararg names: String): Boolean =
        names.any { Build.MANUFACTURER.equals(it, ignoreCase = true) || Build.BRAND.equals(it, ignoreCase = true) }

    fun isHuaweiOrHonor(): Boolean = makerIs("huawei", "honor")

    fun isXiaomi(): Boolean = makerIs("xiaomi", "redmi", "poco")

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // A missing power service gives false, so the app is then reported as not exempt.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun getBatteryOptimizationIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

    fun isIntentResolvable(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    /** The maker's auto-start or app-launch settings screen, or null on other devices. */
    fun getOemStackSettingsIntent(): Intent? {
        // Other makers return null from the function itself, so only matched makers get an intent
        // with an explicit component, and that intent is not checked here.
        val component = when {
            isHuaweiOrHonor() -> ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            )
            isXiaomi() -> ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            )
            else -> return null
        }
        return Intent().setComponent(component)
    }

    /** Reads the sticky hotspot-state broadcast; false when there is none. */
    fun isHotspotEnabled(context: Context): Boolean = runCatching {
        // A null receiver returns the last sticky broadcast for the action without registering
        // anything. A missing broadcast or extra reads as not enabled, and any exception gives
        // false.
        context.registerReceiver(null, IntentFilter(WIFI_AP_STATE_CHANGED_ACTION))
            ?.getIntExtra(EXTRA_WIFI_AP_STATE, 0) == WIFI_AP_STATE_ENABLED
    }.getOrDefault(false)
}
