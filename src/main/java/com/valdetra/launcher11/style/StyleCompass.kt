/*
 * Shows a compass heading and the current position as degrees, minutes and seconds. A trip
 * listener is attached in onResume and detached in onPause. It turns each bearing into a direction
 * name plus degrees and passes the bearing to the compass view. Location comes from a LiveData on
 * MainModel, observed for the view's lifetime, and fills whichever coordinate text views the
 * layout holds.
 */
package com.valdetra.launcher11.style

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.views.CompassView
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.ActivityUtils
import syu.base.BaseFragment
import kotlin.math.abs

class StyleCompass : BaseFragment(R.layout.auto_style_host_compass) {
    val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }
    /**
     * Built once per compass fragment with a back reference to it, so every settings click opens
     * this same instance.
     */
    val settingsFragment = StyleSettings().also {
        it.fragment = this@StyleCompass
    }
    /**
     * Taken from the application-wide ViewModel provider on first use, which happens when the
     * location observer is set up.
     */
    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }
    var mLongitudeTv: TextView? = null
    var mLatitudeTv: TextView? = null
    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onBearingChanged(bearing: Int) {
            // requireView has a view to return here because the listener is registered only
            // between onResume and onPause.
            requireView().findViewById<CompassView>(R.id.compass_info).setBearing(bearing)
            // Brings a bearing one turn outside 0..359 back into range: 370 becomes 10 and -10
            // becomes 350.
            val startBearing = when {
                bearing >= 360 -> bearing - 360
                bearing < 0 -> bearing + 360
                else -> bearing
            }
            // Each of the direction names covers a 45° sector centred on its heading
            val index = ((startBearing + 22.5) / 45.0f).toInt() % mBearingName.size
            // Adding 22.5 before truncating rounds to the nearest sector, so 100 gives 122.5 / 45
            // = 2.72 and index 2. The modulo wraps bearings near 360 back to the first name.
            requireView().findViewById<TextView>(R.id.compass_bearing_title).text =
                mBearingName[index] + "    " + startBearing + "°"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the first direction name at 0° until the first bearing update arrives.
        requireView().findViewById<TextView>(R.id.compass_bearing_title).text =
            mBearingName[0] + "    0°"
        view.findViewById<View>(R.id.trip_settings_btn)?.setOnClickListener {
            startFragmentWithAnimator(this, settingsFragment, R.anim.fade_enter, R.anim.fade_exit)
        }
        view.findViewById<View>(R.id.trip_record_btn)?.setOnClickListener {
            ActivityUtils.startActivitySafely(requireContext(), "com.valdetra.vehiclehistory")
        }

        mLongitudeTv = view.findViewById(R.id.compass_longitude)
        mLatitudeTv = view.findViewById(R.id.compass_latitude)

        // The observer is added only when the layout has at least one coordinate view. Each text
        // update uses ?. so a missing view is skipped.
        if (mLatitudeTv != null || mLongitudeTv != null) {
            // Converts decimal degrees to degrees, minutes and seconds
            mainModel.mLocation.observe(viewLifecycleOwner) {
                // Index 0 is longitude and index 1 is latitude. Each part is truncated, so 113.5
                // shows as 113°30'0″. Only the degrees keep a west or south sign: -113.5 shows as
                // -113°30'0″.
                var value = it[0]
                var degrees = value.toInt()

                value = abs(value - degrees) * 60f
                var minutes = value.toInt()

                value = (value - minutes) * 60f
                val lonSeconds = value.toInt()
                mLongitudeTv?.text =
                    "${getString(R.string.trip_longitude_title)}:${degrees}°${minutes}'${lonSeconds}″"

                value = it[1]
                degrees = value.toInt()

                value = abs(value - degrees) * 60f
                minutes = value.toInt()

                value = (value - minutes) * 60f
                val latSeconds = value.toInt()
                mLatitudeTv?.text =
                    "${getString(R.string.trip_latitude_title)}:${degrees}°${minutes}'${latSeconds}″"
            }
        }
    }

    override fun onResume() {
        // Adding here and removing in onPause are paired, so bearing callbacks arrive only while
        // the fragment is resumed and the listener is added once per resume.
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
        super.onResume()
    }

    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }
}
