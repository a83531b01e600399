package com.valdetra.launcher11.style

/** A root or host page that can show the apps page. */
interface IGoApps {
    fun gotoApps()
}
