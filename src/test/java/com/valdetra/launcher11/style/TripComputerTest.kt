/*
 * Robolectric tests of the trip computer views: speed digits and gauges, the speed chart, compass,
 * mileage, the volume display and the vehicle settings card. GPS fixes go in through the shadow
 * LocationManager, and other values are set on view models or listeners. `fix` builds each fix and
 * idles so listeners run before assertions. `showNegative` pages to the negative screen.
 * `framesStopWhileAway` checks that an animation level freezes off its page, and `field` reads
 * private fields by reflection.
 */
package com.valdetra.launcher11.style

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.LevelListDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.github.mikephil.charting.data.LineData
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import com.valdetra.launcher11.until
import com.valdetra.launcher11.uncaught
import com.valdetra.launcher11.closeLauncher
import com.valdetra.launcher11.click
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import qin.widgets.NumberView
import qin.widgets.meter.Meter
import com.valdetra.launcher11.text

/** Trip computer, gauges, compass, volume display and vehicle settings (fed by GPS fixes). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class TripComputerTest {
    private val provider get() = LauncherApplication.me.getViewModelProvider()

    /** A GPS fix [seconds] into the trip; with [eastMetres] it lies that far east of 0°/0° on the equator. */
    private fun fix(seconds: Long, eastMetres: Double = 0.0, lat: Double = 0.0, lon: Double = 0.0, build: Location.() -> Unit = {}) {
        val lm = LauncherApplication.me.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon + Math.toDegrees(eastMetres / 6378137.0)
            time = 1_000_000L + seconds * 1000
            build()
        })
        idle()
    }

    private fun showNegative(a: MainActivity): NegativeScreen {
        // Page 0 of the root pager is the negative screen, and 100 ms of idle lets it come up
        // before it is looked up.
        a.supportFragmentManager.findFragmentById(R.id.root_fragment)!!.requireView()
            .findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
        idle(100)
        return a.find<NegativeScreen>()!!
    }

    /** On [pager]'s page [away] the animation [level] stays still over 200 ms; back on page [back] it moves on. */
    private fun framesStopWhileAway(pager: ViewPager2, away: Int, back: Int, level: () -> Int) {
        // Samples the level five times, 40 ms apart (200 ms), and keeps the distinct values.
        val seen = { (1..5).map { idle(40); level() }.toSet() }
        pager.setCurrentItem(away, false)
        idle(100)
        // After 100 ms away the level is a single value, and all five later samples must equal it.
        val still = setOf(level())
        assertEquals(still, seen())
        pager.setCurrentItem(back, false)
        // Back on its page, the samples must differ from the frozen value.
        assertNotEquals(still, seen())
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself and throws if the
     * name is absent.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun negativeScreenShowsTheDrivingFiguresOfTheFixes() {
        val neg = showNegative(startLauncher())
        val v = neg.requireView()
        val level = v.findViewById<Meter>(R.id.style_speed_level)
        assertEquals(240_000, level.tick) // start sweep
        // 1500 ms lets the start sweep end before fixes arrive.
        idle(1500)
        // 20 m/s east, 1 s apart, then one fix 90.5 min into the trip at the same pace
        (0..5).forEach { fix(it.toLong(), 20.0 * it) }
        // 5430 s is 90.5 min, and 108600 m is 20 m/s × 5430 s.
        fix(5430, 108_600.0)

        val digits = listOf(R.id.speed_value_h, R.id.speed_value_m, R.id.speed_value_l).map { v.findViewById<NumberView>(it) }
        assertEquals(View.GONE, digits[0].visibility)
        // 20 m/s is 72 km/h, so the hundreds digit is hidden and the others read 7 and 2. Both
        // gauges take 72_000, which is 72 × 1000.
        assertEquals(listOf(7, 2), digits.drop(1).map { it.digit })
        assertEquals(72_000, level.tick)
        assertEquals(72_000, v.findViewById<Meter>(R.id.style_speed_pointer).tick)
        val entries = (neg.mLineChart!!.data as LineData).dataSets[0].entries
        // Seven fixes give seven points. The first has no earlier fix, so it shows 0.
        assertEquals(listOf(0f, 72f, 72f, 72f, 72f, 72f, 72f), entries.map { it.y })
        assertEquals(82f, neg.yAxis!!.mAxisMaximum)
        assertEquals("E    90°", v.text(R.id.compass_bearing_title))
        assertEquals(90, v.findViewById<View>(R.id.style_compass).field("bearing"))
        // 108600 m reads as 108.60 km. 5430 s is 1 h 30.5 min, shown as 01:30, and 108.6 km over
        // that time averages 72 km/h.
        assertEquals("108.60", v.text(R.id.style_negative_mileage))
        assertEquals("01:30", v.text(R.id.style_negative_mileage_duration) + ":" + v.text(R.id.style_negative_mileage_duration_min))
        assertEquals("72", v.text(R.id.style_negative_average))
        assertEquals(listOf("km/h", "km/h", "km"), listOf(R.id.style_negative_speed_unit, R.id.style_negative_average_unit, R.id.style_negative_mileage_unit).map { v.text(it) })

        // Unit 1 switches to miles: 72 km/h is about 44.7 mi/h, shown as 45, and 108.6 km is 67.48
        // mi.
        LauncherApplication.me.mTripManager.unit = 1
        assertEquals(listOf("mi/h", "mi/h", "mi"), listOf(R.id.style_negative_speed_unit, R.id.style_negative_average_unit, R.id.style_negative_mileage_unit).map { v.text(it) })
        assertEquals(listOf(4, 5), digits.drop(1).map { it.digit })
        assertEquals("67.48", v.text(R.id.style_negative_mileage))

        val bt = provider[BluetoothModel::class.java].bluetoothState
        val icon = { shadowOf(v.findViewById<android.widget.ImageView>(R.id.style_negative_bt_status).drawable).createdFromResId }
        // Bluetooth state 2 shows the _p icon and state 6 shows the _n icon.
        bt.value = 2
        assertEquals(R.drawable.style_negative_bt_p, icon())
        bt.value = 6
        assertEquals(R.drawable.style_negative_bt_n, icon())
    }

    @Test
    fun negativeScreenLeftTakesNoTripFiguresAndStopsItsFramesUntilItIsBack() {
        val a = startLauncher()
        val pager = a.supportFragmentManager.findFragmentById(R.id.root_fragment)!!.requireView().findViewById<ViewPager2>(R.id.viewPager)
        val neg = showNegative(a)
        val v = neg.requireView()
        // left before the resume sweep ends
        pager.setCurrentItem(1, false)
        idle(2000)
        val mileage = v.text(R.id.style_negative_mileage)
        (0..1).forEach { fix(it.toLong(), 20.0 * it) }
        assertEquals(mileage, v.text(R.id.style_negative_mileage))

        pager.setCurrentItem(0, false)
        // Back on the page, 1600 ms lets the sweep finish before new fixes and the frame check.
        idle(1600)
        (2..3).forEach { fix(it.toLong(), 20.0 * it) }
        idle(100)
        framesStopWhileAway(pager, away = 1, back = 0, level = neg::mLevel)
    }

    @Test
    fun closingTheLauncherWhileAnimationFramesAreDecodedLeavesThemUndone() {
        // `uncaught` collects throwables raised inside the block, and closing mid-decode must
        // raise none.
        val errors = uncaught {
            // the negative screen decodes its frames from when it is shown
            val a = startLauncher()
            a.supportFragmentManager.findFragmentById(R.id.root_fragment)!!.requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
            idle(20)
            closeLauncher()
            // Sleeping in real time while running the looper gives the background decoding about a
            // second to finish and post its results.
            repeat(100) { Thread.sleep(10); idle() }
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun volumeKeysOnHomeCountBeforeTheNegativeScreenIsShownAndItsAnimationLoads() {
        val a = startLauncher()
        val home = a.find<StyleHome>()!!.requireView()
        // MAX_VOLUME + 1 downs reach the bottom from any start, and two ups then show "02" with
        // zero padding. These presses happen before the negative screen exists.
        repeat(AutoManager.MAX_VOLUME + 1) { home.click(R.id.iv_vol_down) }
        home.click(R.id.iv_vol_up, R.id.iv_vol_up)
        val v = showNegative(a).requireView()
        assertEquals("02", v.text(R.id.style_negative_vol))

        val anim = v.findViewById<ImageView>(R.id.style_driving_animation)
        // `until` waits for the decoded animation, which has 114 frames.
        assertTrue(until { anim.drawable is LevelListDrawable })
        assertEquals(114, (anim.drawable.constantState as DrawableContainer.DrawableContainerState).childCount)
    }

    @Test
    fun negativeScreenShowsTheVolumeAndSpectrum() {
        val a = startLauncher()
        val v = showNegative(a).requireView()
        val sound = provider[SoundModel::class.java]
        val colour = { (v.findViewById<View>(R.id.style_negative_vol_color).background as ColorDrawable).color }
        val text = v.findViewById<TextView>(R.id.style_negative_vol)
        // Volume 10 gives white text and a colour with no red, and 30 gives a colour with no blue.
        // Mute shows "00" in red.
        sound.mCurrentVol.value = 10
        assertEquals("10", text.text.toString())
        assertEquals(Color.WHITE, text.currentTextColor)
        colour().let { assertTrue(Color.red(it) == 0 && Color.green(it) > 0 && Color.blue(it) > 0) }
        sound.mCurrentVol.value = 30
        colour().let { assertTrue(Color.red(it) > 0 && Color.green(it) > 0 && Color.blue(it) == 0) }
        sound.isMute.value = true
        assertEquals("00", text.text.toString())
        assertEquals(Color.RED, text.currentTextColor)

        AutoManager.requestInstance().sent.clear()
        // The volume area opens the volume bar, like the home volume button.
        v.findViewById<View>(R.id.style_negative_vol_layout).performClick()
        assertEquals(listOf("volBarUi(true)"), AutoManager.requestInstance().sent)

        // The renderer's private heights array is read once and checked again after data arrives,
        // so it is expected to be updated in place.
        val bars = v.findViewById<View>(R.id.style_test).field("renderer")!!.field("heights") as FloatArray
        assertTrue(bars.all { it == 0f })
        sound.spectrumData.value = IntArray(8) { 100_000 }
        assertTrue(bars.all { it > 0f })
    }

    @Test
    fun homeShowsTheSpeedAndPacesTheDrivingAnimation() {
        val home = startLauncher().find<StyleHome>()!!
        val v = home.requireView()
        var t = 0L
        // `t` counts up, so each fix is one second after the last, and `mps` becomes the fix
        // speed.
        val speed = { mps: Float -> fix(t++) { this.speed = mps } }
        speed(20f)
        assertEquals("72 km/h", v.text(R.id.style_home_speed) + " " + v.text(R.id.style_home_speed_unit))
        idle(100)
        // each frame the step eases one toward space (7) and advances the level by that step
        val (level, step) = home.mLevel to home.mSpace
        idle(40)
        assertEquals(step + 1, home.mSpace)
        // The level wraps modulo 24.
        assertEquals((level + step + 1) % 24, home.mLevel)
        speed(10f)
        // A fix at 10 m/s sets `space` to 4, and one at 20 m/s sets it to 7.
        assertEquals(4, home.space)
        speed(20f)
        assertEquals(7, home.space)
        // away from home (on the apps page) the frames stop; they go on when home is back
        val pager = (home.requireActivity() as MainActivity).find<StyleHost1920>()!!.requireView().findViewById<ViewPager2>(R.id.viewPager)
        framesStopWhileAway(pager, away = 2, back = 0, level = home::mLevel)
        // At speed 0 the text is "0" and the level stays the same for 400 ms.
        speed(0f)
        assertEquals("0", v.text(R.id.style_home_speed))
        val stopped = home.mLevel
        idle(400)
        assertEquals(stopped, home.mLevel)
        LauncherApplication.me.mTripManager.unit = 1
        assertEquals("mi/h", v.text(R.id.style_home_speed_unit))
    }

    @Test
    fun compassCardShowsHeadingAndPositionAndOpensSettingsAndTrips() {
        installLaunchable("com.valdetra.vehiclehistory")
        val a = startLauncher()
        // 22.25° and 113.5° come out as 22°15'0″ and 113°30'0″, with the bearing taken from the
        // fix.
        fix(0, lat = 22.25, lon = 113.5) { bearing = 90f }
        val compass = a.find<StyleCompass>()!!
        val check = { c: StyleCompass ->
            val v = c.requireView()
            assertEquals("E    90°", v.text(R.id.compass_bearing_title))
            assertEquals("Longitude:113°30'0″", v.text(R.id.compass_longitude))
            assertEquals("Latitude:22°15'0″", v.text(R.id.compass_latitude))
        }
        check(compass)
        // The settings button swaps the compass for the settings card, and the settings title
        // swaps it back with the same readings.
        compass.requireView().findViewById<View>(R.id.trip_settings_btn).performClick()
        idle(500)
        val settings = a.find<StyleSettings>()!!
        assertNull(a.find<StyleCompass>())
        settings.requireView().findViewById<View>(R.id.style_settings_title).performClick()
        idle(500)
        assertNull(a.find<StyleSettings>())
        check(a.find<StyleCompass>()!!)

        // The record button starts the vehicle history app installed at the start of the test.
        a.find<StyleCompass>()!!.requireView().findViewById<View>(R.id.trip_record_btn).performClick()
        assertEquals("com.valdetra.vehiclehistory", shadowOf(a.application).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun settingsCardStoresAutoPagingAndTheVehicleColour() {
        val a = startLauncher()
        a.find<StyleCompass>()!!.requireView().findViewById<View>(R.id.trip_settings_btn).performClick()
        idle(500)
        val v = a.find<StyleSettings>()!!.requireView()
        val model = provider[AppViewModel::class.java]
        val auto = v.findViewById<Switch>(R.id.style_settings_auto)
        // Auto paging starts on, and one click stores false in the view model.
        assertTrue(auto.isChecked)
        auto.performClick()
        idle()
        assertEquals(false, model.mTripAutoPager.value)

        val swatch = v.findViewById<View>(R.id.vehicle_color_tv)
        val white = swatch.background as BitmapDrawable
        // The white swatch's bitmap is as wide as the vechicle_color_h dimension.
        assertEquals(v.resources.getDimension(R.dimen.vechicle_color_h).toInt(), white.bitmap.width)
        swatch.performClick()
        idle(500)
        val picker = a.supportFragmentManager.findFragmentByTag("Confirm") as ColorPicker
        // The fourth swatch gives 0xFFC62828 and closes the picker. A new AppViewModel reads both
        // choices back.
        picker.requireView().findViewById<ViewGroup>(R.id.color_picker_swatches).getChildAt(3).performClick()
        idle(500)
        assertEquals(0xFFC62828.toInt(), model.mVehicleColor.value)
        assertNotSame(white, swatch.background)
        assertNull(a.supportFragmentManager.findFragmentByTag("Confirm"))
        val kept = AppViewModel(LauncherApplication.me)
        assertEquals(0xFFC62828.toInt(), kept.mVehicleColor.value)
        assertEquals(false, kept.mTripAutoPager.value)
    }

    @Test
    fun rulesOfBearingSectorPositionTextVolumeBandsAndSpeedListTop() {
        val a = startLauncher()
        val compass = a.find<StyleCompass>()!!
        // 10.0625° is 10°3'45″, and 10.015625° is 0.9375', that is 0'56.25″, shown as 56″.
        provider[MainModel::class.java].mLocation.value = floatArrayOf(10.0625f, 10.015625f)
        assertEquals("Longitude:10°3'45″", compass.requireView().text(R.id.compass_longitude))
        assertEquals("Latitude:10°0'56″", compass.requireView().text(R.id.compass_latitude))
        val neg = showNegative(a)
        idle(1600)
        for ((listener, view) in listOf(compass.mListener to compass.requireView(), neg.mListener to neg.requireView())) {
            // Each screen's listener maps -10 to 350 and 370 to 10, and both give the same sector
            // text as the other.
            for ((bearing, text) in listOf(350 to "N    350°", -10 to "N    350°", 370 to "N    10°", 23 to "NE    23°", 337 to "NW    337°")) {
                listener.onBearingChanged(bearing)
                assertEquals(text, view.text(R.id.compass_bearing_title))
            }
        }

        val v = neg.requireView()
        val sound = provider[SoundModel::class.java].mCurrentVol
        val colour = { vol: Int -> sound.value = vol; (v.findViewById<View>(R.id.style_negative_vol_color).background as ColorDrawable).color }
        // Colour bands: 18 green, 1 strongly blue, 19 faintly red, 36 red. 37 and 0 are grey, and
        // at 0 the volume text is red.
        assertEquals(Color.GREEN, colour(18))
        assertTrue(Color.blue(colour(1)) > 200)
        assertTrue(Color.red(colour(19)) in 1..30)
        assertEquals(Color.RED, colour(36))
        assertEquals(0xFF808080.toInt(), colour(37))
        assertEquals(0xFF808080.toInt(), colour(0))
        assertEquals(Color.RED, v.findViewById<TextView>(R.id.style_negative_vol).currentTextColor)

        // The chart's y maximum for each speed list, including a single-value list.
        for ((list, top) in listOf(listOf(50, 58) to 80f, listOf(50, 75) to 85f, listOf(90, 95) to 100f, listOf(60) to 100f)) {
            neg.mListener.onSpeedListChanged(ArrayList(list))
            assertEquals(top, neg.yAxis!!.mAxisMaximum)
        }
    }
}
