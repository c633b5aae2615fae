package com.common.utils.prefs

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {

    /**
     * The app's one preference store, whichever context asks for it.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }
}
