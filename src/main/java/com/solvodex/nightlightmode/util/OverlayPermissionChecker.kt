package com.solvodex.nightlightmode.util

import android.content.Context
import android.os.Build
import android.provider.Settings

object OverlayPermissionChecker {

    /**
     * Whether the app may draw over other apps. Before M the manifest permission is enough.
     */
    fun check(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }
}
