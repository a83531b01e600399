// Stand-in for the jMonkeyEngine host fragment (com.valdetra.lib3d), which renders a jME app in a GL
// surface. Here it is not a renderer: after config() it creates the app class named by appClass by
// reflection (onCreate), starts it on the main thread after the first resume (so the app's
// simpleInitApp() runs and can report the engine start), pauses it on pause, resumes it on later
// resumes and stops it on destroy. Its view is the one the app draws into (Jme3Application.createView).
package com.valdetra.lib3d

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class Jme3Scene : Fragment() {
    var frameRate: Int = 60
    var appClass: String? = null
    var jmeApplication: Jme3Application? = null
        private set
    val app: Jme3Application? get() = jmeApplication

    private val engineHandler = Handler(Looper.getMainLooper())
    private val engineStart = Runnable { if (isResumed) jmeApplication?.start() }

    /** Subclasses set frameRate and appClass here. */
    open fun config() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config()
        try {
            jmeApplication = (Class.forName(appClass!!).getDeclaredConstructor().newInstance() as Jme3Application)
                .also { it.frameRate = frameRate }
        } catch (t: Throwable) {
            handleError("Cannot create the application $appClass", t)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        jmeApplication?.createView(inflater.context) ?: View(inflater.context)

    override fun onResume() {
        super.onResume()
        val application = jmeApplication ?: return
        if (application.isStarted) application.resume() else engineHandler.post(engineStart)
    }

    override fun onPause() {
        engineHandler.removeCallbacks(engineStart)
        jmeApplication?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        engineHandler.removeCallbacks(engineStart)
        jmeApplication?.stop()
        super.onDestroy()
    }

    open fun handleError(errorMsg: String?, t: Throwable?) {
        Log.e("Jme3Scene", errorMsg, t)
    }
}
