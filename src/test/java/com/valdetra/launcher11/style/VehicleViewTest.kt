/*
 * Robolectric tests that start the launcher at a 1920-wide or a 1600-wide landscape size, switch
 * the style home's ViewPager2 page and check which vehicle state reaches the HMI view on that
 * page. Door, colour and speed changes go in through the shared view models and through a GPS fix
 * given to the trip manager. The 1920 test reads the results from EventManager's slots, keyed by
 * HMIState values; the 1600 tests read what the WebView was last sent. Order matters: the page is
 * shown, and the web page reports its engine state through the JavaScript interface, before values
 * change, and paused or destroyed views stop receiving updates.
 */
package com.valdetra.launcher11.style

import android.content.ComponentName
import android.location.Location
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.hmi.DoorState
import com.valdetra.hmi.EventManager
import com.valdetra.hmi.HMIState
import com.valdetra.hmi.InfoManager
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.vehicle.VehicleModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syu.base.PipWindow

/** The vehicle views on StyleHome02 (3D scene at 1920, web HMI at 1600). */
@RunWith(RobolectricTestRunner::class)
class VehicleViewTest {
    /**
     * A getter, so each use goes through the application's provider; the web test reads it even
     * before startLauncher.
     */
    private val appModel get() = LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]

    private fun MainActivity.showPage(index: Int) {
        // The 1920 layout has a StyleHost1920 and the 1600 one a StyleContainer1600x720; with
        // neither, the !! fails the test here.
        val host = find<StyleHost1920>() ?: find<StyleContainer1600x720>()!!
        // Passing false switches pages without a smooth scroll, so the page is current before idle
        // runs.
        host.requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(index, false)
        idle(500)
    }

    /** One GPS fix of the trip computer at that speed. */
    private fun drive(kmh: Float) = LauncherApplication.me.mTripManager.onLocationChanged(
        Location("gps").apply { speed = kmh / 3.6f; time = 1000L })

    /** The web page as it would report through the interface registered on its view. */
    private fun StyleWebHmi.page() =
        shadowOf(mWebView).getJavascriptInterface(InfoManager.JS_NAME) as InfoManager.JsBridge

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun sceneOnSecondHomePageShowsDoorsColourAndSpeed() {
        val activity = startLauncher()
        activity.showPage(1)
        val hmi = activity.find<StyleHmi>()!!
        val events = EventManager.manager!!
        val main = AutoManager.requestInstance().mainModel()
        listOf(main.isDoorFlOpened, main.isDoorFrOpened, main.isDoorRlOpened, main.isDoorRrOpened)
            .forEachIndexed { door, data ->
                data.value = true
                // Door indexes follow the list order (0 front left, 1 front right, 2 rear left, 3
                // rear right), so after the loop the slot holds DoorState(3, true).
                assertEquals(DoorState(door, true), events[HMIState.OPEN_DOOR.value])
            }
        appModel.mVehicleColor.value = 0xFF112233.toInt()
        assertEquals(0xFF112233.toInt(), events[HMIState.COLOR.value])
        drive(50f)
        // The fix carried 50 / 3.6 ≈ 13.89 m/s, yet the scene gets 50 with the unit "km/h".
        assertEquals(50f, events[HMIState.SPEED.value])
        assertEquals("km/h", events[HMIState.SPEED_UNIT.value])

        // paused (another page shows), the scene is no longer fed
        activity.showPage(0)
        main.isDoorFlOpened.value = false
        appModel.mVehicleColor.value = 0xFF000000.toInt()
        drive(80f)
        // Closing the front left door while page 0 shows is not forwarded, so the slot still holds
        // the rear right opening from the loop.
        assertEquals(DoorState(3, true), events[HMIState.OPEN_DOOR.value])
        assertEquals(0xFF112233.toInt(), events[HMIState.COLOR.value])
        assertEquals(50f, events[HMIState.SPEED.value])
        // back on the page, it catches up and follows again
        activity.showPage(1)
        // Resuming sends the colour that changed while paused without a new change.
        assertEquals(0xFF000000.toInt(), events[HMIState.COLOR.value])
        main.isDoorFlOpened.value = true
        assertEquals(DoorState(0, true), events[HMIState.OPEN_DOOR.value])

        // an engine error takes the pip window's task away
        var removed = false
        LauncherApplication.me.mLauncherModel.setPipWindow(object : PipWindow {
            override fun onShowWindow() {}
            override fun onHideWindow() {}
            override fun removeTask() { removed = true }
            override fun launchTask(componentName: ComponentName) {}
        })
        // An error reported by the scene view makes it call removeTask on the pip window
        // registered just above.
        hmi.handleError("engine failed", RuntimeException())
        assertTrue(removed)
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun webPageGetsColourDoorsAndSpeedAfterItReports() {
        appModel.mVehicleColor.value = 0xFF112233.toInt()
        val activity = startLauncher()
        activity.showPage(0)
        val hmi = activity.find<StyleWebHmi>()!!
        val web = hmi.mWebView!!
        // The view loads the page bundled in the app's assets.
        assertEquals("file:///android_asset/hmi/index.html", shadowOf(web).lastLoadedUrl)

        // Posts onLoad through the bridge as the page would; the colour set before the launcher
        // started is then sent as #RRGGBBAA.
        hmi.page().post("engine_state", "onLoad")
        idle()
        assertEquals("#112233FF", web.lastSent("vehicle_color"))

        val vehicle = LauncherApplication.me.getViewModelProvider()[VehicleModel::class.java]
        // Door and speed changes are made only after the page reports onStart.
        hmi.page().post("engine_state", "onStart")
        idle()
        vehicle.mDoorLf.value = true
        assertEquals("open_fl", web.lastSent("vehicle_door"))
        vehicle.mDoorRf.value = true
        assertEquals("open_fr", web.lastSent("vehicle_door"))
        vehicle.mDoorLf.value = false
        assertEquals("close_fl", web.lastSent("vehicle_door"))
        drive(50f)
        // The speed is sent as whole-number text, unlike the float the scene gets.
        assertEquals("50", web.lastSent("vehicle_speed"))
        assertEquals("km/h", web.lastSent("vehicle_speed_unit"))

        hmi.page().post("engine_state", "onDestroy")
        idle()
        // After onDestroy this 80 km/h fix is not sent, so the last speed stays "50".
        drive(80f)
        assertEquals("50", web.lastSent("vehicle_speed"))
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun colourIsSentAsRrGgBbAa() {
        val activity = startLauncher()
        activity.showPage(0)
        val hmi = activity.find<StyleWebHmi>()!!
        hmi.page().post("engine_state", "onLoad")
        idle()
        // The alpha byte moves from the front to the end: 0x80FF0000 (alpha 80, red FF) gives
        // "#FF000080", and 0x0000FF01 (alpha 00, green FF, blue 01) gives "#00FF0100".
        for ((argb, text) in listOf(0x80FF0000.toInt() to "#FF000080", 0x0000FF01 to "#00FF0100",
                0xFFFFFFFF.toInt() to "#FFFFFFFF")) {
            appModel.mVehicleColor.value = argb
            assertEquals(text, hmi.mWebView!!.lastSent("vehicle_color"))
        }
    }
}
