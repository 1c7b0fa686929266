/*
 * Stateless helpers that each take the Context they need, so a new Utils() can be made wherever
 * one is called and nothing carries over between calls.
 */
package com.zaldetia.screenon.always.on.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.content.ContextCompat

import com.zaldetia.screenon.always.on.services.NLService

class Utils {
    /**
     * PERMISSION_GRANTED only when every permission in the list is granted.
     */
    fun checkPermissions(permissions: Array<String>, mContext: Context): Int {
        for (permission in permissions) {
            // Stops at the first permission not granted; an empty array yields PERMISSION_GRANTED.
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
                return PackageManager.PERMISSION_DENIED
        }
        return PackageManager.PERMISSION_GRANTED
    }

    /**
     * Whether this app's NLService is among the notification listeners the user enabled.
     */
    fun isNLServiceRunning(mContext: Context): Boolean {
        val listeners = Settings.Secure.getString(mContext.contentResolver, "enabled_notification_listeners")
                ?: return false
        val service = ComponentName(mContext, NLService::class.java)
        // The setting holds flattened component names joined by colons; each is unflattened and
        // compared with NLService in this package, so a listener with the same class name in
        // another package does not match.
        return listeners.split(":").any { ComponentName.unflattenFromString(it) == service }
    }

    fun rateApp(mContext: Context) {
        mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.packageName)))
    }

    fun convertDpToPixel(dp: Float, mContext: Context): Float {
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 30 px.
        return dp * mContext.resources.displayMetrics.densityDpi / 160f
    }
}
