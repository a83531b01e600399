// Stand-in for the 3D vehicle HMI app (com.valdetra.hmi), a jMonkeyEngine application. No scene is
// built: its view is the HmiSceneView placeholder; when the engine starts it opens the EventManager that
// scene states are posted to (each post redraws the view) and reports the start to engineCallback; when
// it stops the EventManager is closed.
package com.valdetra.hmi

import android.content.Context
import android.view.View
import com.valdetra.lib3d.Jme3Application

class HmiApp : Jme3Application() {
    interface EngineStateCallback {
        fun onEngineStart()
    }

    var engineCallback: EngineStateCallback? = null
    private var view: View? = null

    override fun createView(context: Context): View = HmiSceneView(context).also { view = it }

    override fun simpleInitApp() {
        EventManager.manager = EventManager { view?.postInvalidate() }
        engineCallback?.onEngineStart()
    }

    override fun destroy() {
        EventManager.manager = null
    }
}
