package com.valdetra.launcher.media

import android.graphics.drawable.Drawable

/** The app of the followed media session; an empty package name means none. */
class MediaApp(val packageName: String, val appTitle: CharSequence?, val appIcon: Drawable?) {
    fun isValid(): Boolean = packageName.isNotEmpty()

    override fun toString(): String = "MediaApp($packageName, $appTitle)"
}
