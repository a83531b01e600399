// Stand-in for the 3D vehicle HMI app (com.valdetra.hmi), a jMonkeyEngine application. No scene is
// built: when the engine starts it opens the EventManager that scene states are posted to and reports
// the start to engineCallback; when it stops the EventManager is closed.
package com.valdetra.hmi

import com.valdetra.lib3d.Jme3Application

class HmiApp : Jme3Application() {
    interface EngineStateCallback {
        fun onEngineStart()
    }

    var engineCallback: EngineStateCallback? = null

    override fun simpleInitApp() {
        EventManager.manager = EventManager()
        engineCallback?.onEngineStart()
    }

    override fun destroy() {
        EventManager.manager = null
    }
}
