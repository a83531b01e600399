package com.valdetra.launcher11

import android.content.ComponentName
import android.content.Context

/**
 * Saved lists of apps (ComponentName), in order. The "-/-" placeholder is stored like any other
 * entry; LauncherModel skips it when resolving.
 */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE)

    fun getComponentNames(key: String): List<ComponentName> =
        prefs.getString(key, null)
            ?.split(SEPARATOR)
            ?.mapNotNull { ComponentName.unflattenFromString(it) }
            ?: emptyList()

    fun setComponentNames(key: String, names: List<ComponentName>) {
        prefs.edit().putString(key, names.joinToString(SEPARATOR) { it.flattenToString() }).apply()
    }

    /** The favourite apps of the home page (StyleRecent). */
    var commonApps: List<ComponentName>
        get() = getComponentNames(KEY_COMMON_APPS)
        set(value) = setComponentNames(KEY_COMMON_APPS, value)

    companion object {
        const val KEY_EMBEDDED_APPS_NAME = "embedded_apps_name"
        const val KEY_COMMON_APPS = "common_apps"
        private const val SEPARATOR = ";"
    }
}
