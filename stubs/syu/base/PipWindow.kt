// Stand-in for the maker's syu.base library (PipWindow): what a picture-in-picture host fragment offers.
package syu.base

import android.content.ComponentName

interface PipWindow {
    fun onShowWindow()
    fun onHideWindow()
    fun removeTask()
    /** Starts the app of [componentName] in the window. */
    fun launchTask(componentName: ComponentName)
}
