package com.valdetra.launcher11.apps

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.view.View
import java.util.function.Consumer
import syu.base.PipWindow

/**
 * One launchable app. LauncherModel sets the two callbacks: start the app, or start it in the pip
 * window.
 */
class AppMetaData(
    displayName: String,
    @JvmField val componentName: ComponentName,
    icon: Drawable?
) {
    @JvmField
    var mDisplayName: String = displayName

    @JvmField
    var mIcon: Drawable? = icon

    @JvmField
    var mLaunchCallback: Consumer<View>? = null

    @JvmField
    var mPipLaunchCallback: Consumer<PipWindow>? = null

    override fun toString(): String = "AppMetaData($mDisplayName, ${componentName.flattenToShortString()})"
}
