package com.valdetra.launcher11

object LauncherConstant {
    /** Packages that cannot run in the pip window: the launcher itself. */
    @JvmField
    val pipfilter: List<String> = listOf("com.valdetra.launcher11")
}
