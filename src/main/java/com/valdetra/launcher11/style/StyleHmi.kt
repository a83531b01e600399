/*
 * Hosts a 3D scene whose engine is an HmiApp and feeds it vehicle state: door open flags, body
 * color, and speed with its unit, each posted as an HMIState event through the shared
 * EventManager. addObservers attaches the observers and trip listener once the engine reports it
 * has started, or on resume if it is already running. onPause detaches them, and isRegistered
 * prevents a second attach.
 */
package com.valdetra.launcher11.style

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.valdetra.hmi.DoorState
import com.valdetra.hmi.EventManager
import com.valdetra.hmi.HMIState
import com.valdetra.hmi.HmiApp
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.lib3d.Jme3Scene
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel

/**
 * # StyleHmi
 *
 * 3D vehicle scene that forwards door, color and speed state to the HMI engine.
 */
class StyleHmi : Jme3Scene(), HmiApp.EngineStateCallback {

    /**
     * Set by addObservers and cleared by removeObservers, so each pause and resume cycle attaches
     * at most once.
     */
    private var isRegistered = false
    val eventManager get() = EventManager.manager

    private val appModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }

    private val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }

    /**
     * Posts speed and unit on each speed change. While the fragment is not resumed, speed is sent
     * as 0, and nothing is posted when the engine is not an HmiApp.
     */
    private val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        var sUnit = ""

        override fun onSpeedChanged(speed: Int) {
            if (hmiApp == null) return
            eventManager?.post(HMIState.SPEED.value, if (isResumed) speed.toFloat() else 0f, false)
            eventManager?.post(HMIState.SPEED_UNIT.value, sUnit)
        }

        // Caches the unit label: 1 selects the mph string, and any other value selects km/h. The
        // label is only sent with the next speed update.
        override fun onUnitChanged(unit: Int) {
            sUnit =
                resources.getString(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
        }
    }

    val mH: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the scene at 45 frames per second and names HmiApp as its application class.
     */
    override fun config() {
        super.config()
        frameRate = 45
        appClass = HmiApp::class.java.canonicalName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets onEngineStart attach observers. This is skipped when the engine is not an HmiApp.
        hmiApp?.engineCallback = this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onEngineStart() {
        addObservers()
    }

    private fun addObservers() {
        if (isRegistered) return
        // Runs on the UI thread because LiveData.observe must be called on the main thread. The
        // current color is posted first so the scene has it before any change. Door indices are
        // front-left 0, front-right 1, rear-left 2, rear-right 3.
        activity?.runOnUiThread {
            appModel.mVehicleColor.value?.let { eventManager?.post(HMIState.COLOR.value, it) }
            mainModel.isDoorFlOpened.observe(viewLifecycleOwner) {
                eventManager?.post(HMIState.OPEN_DOOR.value, DoorState(0, it))
            }
            mainModel.isDoorRlOpened.observe(viewLifecycleOwner) {
                eventManager?.post(HMIState.OPEN_DOOR.value, DoorState(2, it))
            }
            mainModel.isDoorFrOpened.observe(viewLifecycleOwner) {
                eventManager?.post(HMIState.OPEN_DOOR.value, DoorState(1, it))
            }
            mainModel.isDoorRrOpened.observe(viewLifecycleOwner) {
                eventManager?.post(HMIState.OPEN_DOOR.value, DoorState(3, it))
            }
            appModel.mVehicleColor.observe(viewLifecycleOwner) {
                eventManager?.post(HMIState.COLOR.value, it)
            }
            LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        }
        isRegistered = true
    }

    private fun removeObservers() {
        Log.e("Jme3", "StyleHmi ------->>>> removeObservers  ==>> ")
        mainModel.isDoorFlOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorFrOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorRrOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorRlOpened.removeObservers(viewLifecycleOwner)
        appModel.mVehicleColor.removeObservers(viewLifecycleOwner)
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        isRegistered = false
    }

    /**
     * Removes the pip window task before the base error handling runs.
     */
    override fun handleError(errorMsg: String?, t: Throwable?) {
        LauncherApplication.me.mLauncherModel.pipWindow?.removeTask()
        super.handleError(errorMsg, t)
    }

    override fun onPause() {
        removeObservers()
        super.onPause()
    }

    override fun onResume() {
        // Reattaches only when the engine is already running; before that, onEngineStart does the
        // attaching.
        if (app is HmiApp && (app as HmiApp).isStarted) {
            addObservers()
        }
        super.onResume()
    }

    /**
     * Null when the engine is missing or not an HmiApp, which disables the speed listener and the
     * engine callback.
     */
    private val hmiApp: HmiApp? get() = jmeApplication as? HmiApp
}
