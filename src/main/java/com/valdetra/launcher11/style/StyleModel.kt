package com.valdetra.launcher11.style

import androidx.lifecycle.MutableLiveData

/** Shared state of the wide layouts: whether the pip window and its apps overlay are shown. */
object StyleModel {
    val pipWindowShowing = MutableLiveData(false)
    val pipOverlayShowing = MutableLiveData(false)
}
