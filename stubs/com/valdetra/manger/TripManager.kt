// Stand-in for the car platform's TripManager (the head unit's trip computer, not served by any registry).
// Fed by the LocationManager's GPS fixes (requested when the first listener is added; a test may also call
// onLocationChanged directly or simulate fixes through Robolectric's ShadowLocationManager), it gives each
// listener the speed (km/h, or mi/h when unit is 1), bearing (degrees), mileage (km or mi), trip time (ms since
// the first fix), average speed and the recent speeds (newest first), and posts MainModel.mLocation.
package com.valdetra.manger

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlin.math.roundToInt

class TripManager(context: Context) : LocationListener {
    private val appContext = context.applicationContext ?: context
    private val listeners = ArrayList<SimpleTripListener>()
    private var requested = false

    private var last: Location? = null
    private var firstTime = 0L
    private var lastTime = 0L
    private var distance = 0f          // metres
    private var duration = 0L          // ms
    private var speed = 0f             // m/s
    private var bearing = 0
    private val speeds = ArrayList<Float>()  // m/s, newest first

    /** 1 = miles (mi/h, mi), anything else = kilometres. Setting it tells every listener and re-sends the figures. */
    var unit: Int = 0
        set(value) {
            if (field == value) return
            field = value
            for (l in ArrayList(listeners)) {
                l.onUnitChanged(value)
                if (last != null) deliver(l)
            }
        }

    fun addOnTripListener(l: SimpleTripListener) {
        if (l in listeners) return
        listeners.add(l)
        requestUpdates()
        l.onUnitChanged(unit)
        if (last != null) deliver(l)
    }

    fun removeOnTripListener(l: SimpleTripListener) {
        listeners.remove(l)
    }

    private fun requestUpdates() {
        if (requested) return
        try {
            val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
            requested = true
        } catch (e: SecurityException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onLocationChanged(location: Location) {
        val time = if (location.time != 0L) location.time else System.currentTimeMillis()
        val prev = last
        if (prev == null) firstTime = time
        val step = prev?.distanceTo(location) ?: 0f
        val dt = if (prev == null) 0L else time - lastTime
        distance += step
        duration = time - firstTime
        speed = when {
            location.hasSpeed() -> location.speed
            dt > 0 -> step * 1000f / dt
            else -> 0f
        }
        if (location.hasBearing()) {
            bearing = location.bearing.roundToInt() % 360
        } else if (prev != null && step > 0f) {
            bearing = (prev.bearingTo(location).roundToInt() + 360) % 360
        }
        speeds.add(0, speed)
        while (speeds.size > MAX_SPEEDS) speeds.removeAt(speeds.size - 1)
        last = location
        lastTime = time
        AutoManager.requestInstance().mainModel()?.let {
            AutoManager.set(it.mLocation, floatArrayOf(location.longitude.toFloat(), location.latitude.toFloat()))
        }
        for (l in ArrayList(listeners)) deliver(l)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    private fun perHour(metresPerSecond: Float): Int =
        (metresPerSecond * if (unit == 1) MPS_TO_MPH else MPS_TO_KMH).roundToInt()

    private fun deliver(l: SimpleTripListener) {
        l.onSpeedChanged(perHour(speed))
        l.onBearingChanged(bearing)
        l.onMileageChanged(distance / if (unit == 1) METRES_PER_MILE else 1000f)
        l.onDurationChanged(duration)
        l.onAverageSpeedChanged(if (duration > 0) perHour(distance * 1000f / duration) else perHour(speed))
        l.onSpeedListChanged(speeds.mapTo(ArrayList()) { perHour(it) })
    }

    /** Listener with no-op methods; override the figures you need. */
    open class SimpleTripListener {
        open fun onUnitChanged(unit: Int) {}
        open fun onSpeedChanged(speed: Int) {}
        open fun onBearingChanged(bearing: Int) {}
        open fun onMileageChanged(mileage: Float) {}
        open fun onDurationChanged(duration: Long) {}
        open fun onAverageSpeedChanged(speed: Int) {}
        open fun onSpeedListChanged(list: ArrayList<Int>) {}
    }

    companion object {
        const val MAX_SPEEDS = 30
        private const val MPS_TO_KMH = 3.6f
        private const val MPS_TO_MPH = 2.2369363f
        private const val METRES_PER_MILE = 1609.344f
    }
}
