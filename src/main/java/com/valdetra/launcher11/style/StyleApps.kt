package com.valdetra.launcher11.style

import com.valdetra.launcher11.apps.ApplicationsCenter

/** The apps page of StyleHost, StyleHost1600 and StyleHost1920. */
class StyleApps : ApplicationsCenter() {
    override val spanCount = 8
}
