package com.valdetra.launcher11.apps

import android.content.Context
import android.content.Intent
import android.util.Log

object LauncherUtils {
    /** Starts the launch activity of [pkg]; a missing app or activity is only logged. */
    @JvmStatic
    fun launchApp(context: Context, pkg: String) {
        try {
            val intent = context.packageManager.getLaunchIntentForPackage(pkg)
            if (intent == null) {
                Log.w("LauncherUtils", "no launch intent for $pkg")
                return
            }
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w("LauncherUtils", "cannot launch $pkg", e)
        }
    }
}
