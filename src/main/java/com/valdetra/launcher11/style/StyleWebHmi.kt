/*
 * Hosts a bundled web page in an HMI window and pushes vehicle state into it as named script
 * messages: speed, speed unit, body color and front door states. The page reports its own
 * lifecycle through "engine_state" events, which InfoManager delivers to onReceive after
 * onViewCreated registers the receiver. Those events control the subscriptions. "onStart" attaches
 * the door observers and the trip listener and sends the current color. "onLoad" starts observing
 * color changes, and "onDestroy" detaches the trip listener. Window teardown removes the trip
 * listener and unregisters the receiver.
 */
package com.valdetra.launcher11.style

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.valdetra.hmi.BaseHmiWindow
import com.valdetra.hmi.Info
import com.valdetra.hmi.InfoManager
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.vehicle.VehicleModel

class StyleWebHmi : BaseHmiWindow() {
    var cnt: Int = 0
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()
            .get(AppViewModel::class.java)
    }
    private val vehicleModel: VehicleModel by lazy {
        LauncherApplication.me.getViewModelProvider()
            .get(VehicleModel::class.java)
    }

    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()
            .get(MainModel::class.java)
    }

    private val infoManager: InfoManager by lazy {
        InfoManager.getManager()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView?.loadData("file:///android_asset/hmi/index.html")
        // Registration is what lets page events reach onReceive, so without it no data
        // subscriptions are ever made.
        mWebView?.let { webview ->
            infoManager.registerJsInfoReceiver(webview, this)
        }
    }

    val test: Runnable = object : Runnable {
        override fun run() {
            mWebView?.let { webView ->
                webView.sendMessage2JsScript("vehicle_speed", (cnt * 10).toString()) {
                    Log.e("Hmi", "====>> $it")
                    mH?.postDelayed(this, 1000)
                    cnt++
                    cnt %= 18
                }
            }
        }
    }

    /**
     * Forwards trip data only while registered with the trip manager, which happens on the page's
     * "onStart" event.
     */
    private val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        private var sUnit: String = ""
        override fun onSpeedChanged(value: Int) {
            mWebView?.apply {
                sendMessage2JsScript("vehicle_speed", value.toString())
            }
        }

        override fun onUnitChanged(value: Int) {
            // Unit code 1 selects miles per hour, and any other code, such as 0, selects
            // kilometres per hour.
            sUnit = if (value == 1) {
                resources.getString(R.string.speed_unit_mi_h)
            } else {
                resources.getString(R.string.speed_unit_km_h)
            }
            mWebView?.run {
                sendMessage2JsScript("vehicle_speed_unit", sUnit)
            }
        }
    }

    /**
     * The trip listener is removed here too, because the page may never send "onDestroy" before
     * the window goes away.
     */
    override fun onDestroy() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        mWebView?.let {
            infoManager.unregisterJsInfoReceiver(it, this)
        }
        super.onDestroy()
    }

    override fun onResume() {
        Log.e("Hmi", "====>> onResume $mWebView")
        super.onResume()
    }

    // Converts an ARGB color int to the page's #RRGGBBAA form.
    private fun sendVehicleColor(value: Int) {
        // Masking with 0xff undoes sign extension. For example, 0x80FF0000 gives a=0x80, r=0xFF,
        // g=0, b=0, so the page receives "#FF000080".
        var a: Int = value shr 24 and 0xff
        var r: Int = value shr 16 and 0xff
        var g: Int = value shr 8 and 0xff
        var b: Int = value and 0xff
        mWebView?.apply {
            val format = String.format("#%02X%02X%02X%02X", r, g, b, a)
            sendMessage2JsScript("vehicle_color", format)
        }
    }

    /**
     * Maps the left-front door flag to "open_fl" or "close_fl". The right-front observer below
     * does the same with the "_fr" suffix.
     */
    private val mDoorFl: Observer<Boolean> = Observer {
        mWebView?.apply {
            sendMessage2JsScript("vehicle_door", if (it) "open_fl" else "close_fl")
        }
    }
    private val mDoorFr: Observer<Boolean> = Observer {
        mWebView?.apply {
            sendMessage2JsScript("vehicle_door", if (it) "open_fr" else "close_fr")
        }
    }
    private val mColorObserver: Observer<Int> = Observer {
        sendVehicleColor(it)
    }

    override fun onPause() {
        Log.e("Hmi", "====>> onPause $mWebView")
        super.onPause()
    }

    override fun onDetach() {
        Log.e("Hmi", "====>> onDetach ")
        super.onDetach()
    }

    override fun onDestroyView() {
        Log.e("Hmi", "====>> onDestroyView")
        super.onDestroyView()
    }

    /**
     * Every incoming event is logged, but only "engine_state" triggers any work, and its unhandled
     * values are ignored.
     */
    override fun onReceive(info: Info) {
        Log.e("Hmi", "====>> onReceive info: $info ")
        when (info.event) {
            "engine_state" -> {
                when (info.value) {
                    "onDestroy" -> {
                        // Stops speed and unit messages once the page reports it is gone.
                        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
                    }

                    "onLoad" -> {
                        // mColorObserver sends only from this subscription, so colors reach the
                        // page only after it reports "onLoad".
                        appModel.mVehicleColor.observe(viewLifecycleOwner, mColorObserver)
                    }

                    "onEnable" -> {
                    }

                    "onDisable" -> {

                    }

                    "onStart" -> {
                        // LiveData sends each door's current value as soon as the observer is
                        // active, so the page gets the door state right away and not just on the
                        // next change.
                        vehicleModel.mDoorLf.observe(viewLifecycleOwner, mDoorFl)
                        vehicleModel.mDoorRf.observe(viewLifecycleOwner, mDoorFr)
                        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
                        // Sends the color once now, because the color observer is attached only on
                        // "onLoad". If no color has been set yet, nothing is sent.
                        appModel.mVehicleColor.value?.let {
                            sendVehicleColor(it)
                        }
                    }
                }
            }
        }
    }
}
