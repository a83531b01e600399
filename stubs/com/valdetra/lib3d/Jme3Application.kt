// Stand-in for the jMonkeyEngine application base class (com.jme3.app.Application), which is not served.
// There is no renderer: it only keeps the engine life cycle (started once, paused/resumed, stopped) and
// calls simpleInitApp() when it starts, as the engine does on its first frame.
package com.valdetra.lib3d

import android.content.Context
import android.view.View

open class Jme3Application {
    var frameRate: Int = 60
    var isStarted: Boolean = false
        private set
    var isPaused: Boolean = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        isPaused = false
        simpleInitApp()
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        destroy()
    }

    /** The view the app draws into, in place of the engine's surface: an empty view unless the app draws one. */
    open fun createView(context: Context): View = View(context)

    open fun simpleInitApp() {}

    open fun destroy() {}
}
