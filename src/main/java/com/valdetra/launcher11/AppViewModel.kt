/*
 * Exposes two settings as LiveData that write themselves back to SharedPreferences, and two flags
 * telling whether given packages have a running process. The save observers are attached forever
 * in init and detached in onCleared, so each value set on mTripAutoPager or mVehicleColor is
 * stored with apply. ProcessRunning polls ActivityManager only while it has active observers.
 */
package com.valdetra.launcher11

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * App settings kept in SharedPreferences (trip auto paging, vehicle colour) and whether the dash
 * camera and 360 camera apps are running.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("app_model", Context.MODE_PRIVATE)

    /**
     * Defaults apply when nothing is stored: auto paging on, colour white.
     */
    val mTripAutoPager = MutableLiveData(prefs.getBoolean(KEY_TRIP_AUTO_PAGER, true))
    val mVehicleColor = MutableLiveData(prefs.getInt(KEY_VEHICLE_COLOR, Color.WHITE))

    val isDvrActive: LiveData<Boolean> = ProcessRunning(application, "com.valdetra.doublecamera")
    val is360Active: LiveData<Boolean> = ProcessRunning(application, "com.valdetra.fourcamera2")

    private val saveAutoPager = Observer<Boolean> {
        prefs.edit().putBoolean(KEY_TRIP_AUTO_PAGER, it).apply()
    }
    private val saveVehicleColor = Observer<Int> {
        prefs.edit().putInt(KEY_VEHICLE_COLOR, it).apply()
    }

    init {
        // observeForever calls the observer at once with the current value, so the loaded value is
        // written back once at creation.
        mTripAutoPager.observeForever(saveAutoPager)
        mVehicleColor.observeForever(saveVehicleColor)
    }

    /**
     * Forever observers are never removed by a lifecycle, so they are detached here.
     */
    override fun onCleared() {
        mTripAutoPager.removeObserver(saveAutoPager)
        mVehicleColor.removeObserver(saveVehicleColor)
    }

    /** True while a process of [pkg] runs; polled once a second while observed. */
    private class ProcessRunning(context: Context, private val pkg: String) : LiveData<Boolean>(false) {
        private val am = context.getSystemService(ActivityManager::class.java)
        private val handler = Handler(Looper.getMainLooper())
        private val poll = object : Runnable {
            override fun run() {
                // A null process list counts as not running; a match on either the process name or
                // the package list counts as running.
                val running = am.runningAppProcesses?.any {
                    it.processName == pkg || it.pkgList?.contains(pkg) == true
                } ?: false
                // Set only on change, so observers hear of starts and stops, not of each poll.
                if (value != running) value = running
                handler.postDelayed(this, 1000)
            }
        }

        /**
         * The first active observer triggers an immediate check that then repeats every 1000 ms
         * until onInactive removes it.
         */
        override fun onActive() {
            poll.run()
        }

        override fun onInactive() {
            handler.removeCallbacks(poll)
        }
    }

    companion object {
        private const val KEY_TRIP_AUTO_PAGER = "trip_auto_pager"
        private const val KEY_VEHICLE_COLOR = "vehicle_color"
    }
}
