/*
 * Collects the facts that decide whether screen pinning can hold this device into one
 * ScreenPinningPolicy.State: the current lock task mode, whether the keyguard is secure, whether
 * lock task is permitted for this package, and two settings flags. Each lookup has its own try, so
 * one failing service or missing setting affects only its own field.
 */
package com.talretia.presencepilot

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings

/**
 * Reads the Android settings that determine whether screen pinning can actually
 * hold this device.
 */
object AndroidScreenPinning {
    fun read(context: Context): ScreenPinningPolicy.State {
        val mode = try {
            when (context.getSystemService(ActivityManager::class.java).lockTaskModeState) {
                ActivityManager.LOCK_TASK_MODE_NONE -> ScreenPinningPolicy.Mode.OFF
                ActivityManager.LOCK_TASK_MODE_PINNED -> ScreenPinningPolicy.Mode.PINNED
                // LOCK_TASK_MODE_LOCKED is reported as MANAGED. Any unrecognized value, or a
                // failed lookup, becomes UNKNOWN.
                ActivityManager.LOCK_TASK_MODE_LOCKED -> ScreenPinningPolicy.Mode.MANAGED
                else -> ScreenPinningPolicy.Mode.UNKNOWN
            }
        } catch (_: Exception) {
            ScreenPinningPolicy.Mode.UNKNOWN
        }
        val securedLock = try {
            context.getSystemService(KeyguardManager::class.java).isDeviceSecure
        } catch (_: Exception) {
            // An unreadable keyguard counts as not secure rather than unknown.
            false
        }
        val lockTaskPermitted = try {
            context.getSystemService(DevicePolicyManager::class.java)
                .isLockTaskPermitted(context.packageName)
        } catch (_: Exception) {
            // null means the permission could not be read, which differs from a false answer.
            null
        }
        val lockToAppEnabled = readFlag {
            Settings.System.getInt(context.contentResolver, "lock_to_app_enabled")
        }
        val exitRequiresSecurityAuth = readFlag {
            // This flag is read from Settings.Secure, while the enable flag above comes from
            // Settings.System.
            Settings.Secure.getInt(context.contentResolver, "lock_to_app_exit_locked")
        }
        return ScreenPinningPolicy.State(
            mode = mode,
            deviceSecure = securedLock,
            pinningEnabled = lockToAppEnabled,
            credentialExit = exitRequiresSecurityAuth,
            managedAllowed = lockTaskPermitted
        )
    }

    /**
     * Turns a raw setting into three states: 1 is true and 0 is false. Any other value, or an
     * exception such as SettingNotFoundException when the key is absent, gives null.
     */
    private fun readFlag(read: () -> Int): Boolean? = try {
        when (read()) {
            1 -> true
            0 -> false
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}
