/*
 * Robolectric tests of the FM/AM radio screens. stations() seeds RadioProvider with three
 * stations, one of them with a 7x5 PNG cover. presets() posts FM and AM preset channels into the
 * radio model, sets the city and tunes 98.10. The tests drive the expanded RadioContent, the
 * StyleRadioWidget card and its negative-screen copy, and the base-UI control bar and browser.
 * They check the tuned frequency text, titles and covers looked up by city and frequency with a
 * fallback to "DEF", band switching, favourites and provider-change reloads. They also check that
 * lookups still pending when a view is removed raise no uncaught errors.
 */
package com.valdetra.launcher11.radio

import android.content.ContentValues
import android.graphics.Bitmap
import android.util.SparseIntArray
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.find
import com.valdetra.launcher11.click
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.text
import com.valdetra.launcher11.uncaught
import com.valdetra.launcher11.style.media.StyleRadioWidget
import com.valdetra.launcher11.style.media.content.RadioContent
import com.valdetra.launcher11.style.negative.NegativeRadio
import com.valdetra.manger.AutoManager
import com.valdetra.radio.entities.Station
import com.valdetra.radio.provider.RadioProvider
import com.valdetra.radio.provider.RadioProviderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syu.recyclerview.NodeAdapter
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RadioJobsTest {
    /**
     * These are getters, so each access reads the current application, model and controller
     * instead of a value held from an earlier test.
     */
    private val app get() = LauncherApplication.me
    private val radio get() = app.radioModel
    private val tuner get() = AutoManager.requestInstance().radioController

    /** The radio app's stations: "Music Radio" on 98.10 with a 7x5 cover, "Traffic" on 101.70 (favourite), "City FM" for DEF. */
    private fun stations() {
        val cr = Robolectric.setupContentProvider(RadioProvider::class.java, RadioProvider.AUTHORITY)
        // The COVER column stores this temp path without a suffix, while the image is written to
        // the same path plus .png. The 7x5 size asserted later comes from that file.
        val cover = File.createTempFile("music_radio", "").path
        File("$cover.png").outputStream().use {
            // The odd 7x5 size keeps the cover distinguishable from the 160x160 default icon.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        fun add(city: String, freq: Int, title: String, cover: String?, favorite: Int) =
            cr.insert(RadioProvider.LOCAL_ASSERT, ContentValues().apply {
                // FM frequencies are in hundredths of a MHz, so 9810 is shown as 98.10.
                put(RadioProvider.CITY, city); put(RadioProvider.FREQ, freq); put(RadioProvider.TITLE, title)
                put(RadioProvider.COVER, cover); put(RadioProvider.FAVORITE, favorite)
            })
        add("Shenzhen", 9810, "Music Radio", cover, 0)
        // Traffic is the only favourite, which is why the favourites tab lists just 101.70.
        add("Shenzhen", 10170, "Traffic", null, 1)
        // City FM is filed under the city "DEF", the fallback when no city is set.
        add("DEF", 8750, "City FM", null, 0)
    }

    /** The device posts FM presets 87.50 (slot 0), 98.10 (slot 1), an empty slot 2, 101.70 (slot 7), AM 999 (slot 7), and tunes 98.10. */
    private fun presets(city: String?) {
        // Each FM key is 0x10000 plus the slot. The value 0 in slot 2 marks the empty slot that
        // gets no row.
        radio.mFmChannels.value = SparseIntArray().apply { put(0x10000, 8750); put(0x10001, 9810); put(0x10002, 0); put(0x10007, 10170) }
        // The AM key is the bare slot 7.
        radio.mAmChannels.value = SparseIntArray().apply { put(7, 999) }
        app.mainModel.city.value = city
        tuner.toFreq(9810)
        app.mainModel.appId.value = 1
        idle(500)
    }

    /**
     * The adapter's data nodes are mapped to id, index, frequency and area, in that order.
     */
    private fun RecyclerView.stations() = (adapter as NodeAdapter).mData.children.map { (it.data as Station).run { listOf(id, index, freq, area) } }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun radioContentTunesSwitchesBandAndListsFavourites() {
        stations()
        withLauncher { activity ->
            presets("Shenzhen")
            // The card's expand button opens RadioContent.
            activity.find<StyleRadioWidget>()!!.requireView().click(R.id.media_expand)
            idle(500)
            val v = activity.find<RadioContent>()!!.requireView()
            val list = v.findViewById<RecyclerView>(R.id.style_radio_list)
            await { v.text(R.id.style_radio_title) == "Music Radio" }
            // The test waits for the title lookup first, so text and cover belong to the tuned
            // 98.10.
            assertEquals(listOf("98.10", "MHz", "FM"), v.texts(R.id.style_radio_freq_title, R.id.style_radio_unit, R.id.style_radio_band))
            assertEquals("7x5", v.bitmapSize(R.id.style_radio_icon))
            idle(500)
            // no row for the empty slot; FM slot 7 (index 0x10007) is id 7 in area 65536 + 7 / 6
            assertEquals(listOf("87.50", "*98.10", "101.70"), list.rows())
            // 7 / 6 is 1 in integer division, so the area is 65536 + 1 = 65537.
            assertEquals(listOf(7, 0x10007, 10170, 65537), list.stations()[2])

            // Next moves to the following preset, 101.70, skipping the empty slot.
            v.click(R.id.style_radio_next)
            idle(1000)
            assertEquals(listOf("87.50", "98.10", "*101.70"), list.rows())
            await { v.text(R.id.style_radio_title) == "Traffic" }
            assertTrue(v.findViewById<CheckBox>(R.id.style_radio_favorite).isChecked)
            v.click(R.id.style_radio_prev)
            assertEquals(9810, radio.mFreq.value)
            // A long press seeks one step of 10, from 9810 to 9820. No station is stored there, so
            // the title clears and the cover falls back to 160x160.
            v.findViewById<ImageView>(R.id.style_radio_next).performLongClick()
            assertEquals(9820, radio.mFreq.value)
            idle(200)
            await { v.text(R.id.style_radio_title) == "" }
            assertEquals("160x160", v.bitmapSize(R.id.style_radio_icon))

            // the AM tab switches the band and lists the AM preset (slot 7: id 7 in area 1)
            v.click(R.id.radio_list_band_am)
            // mBand 0 is AM, and FM is 0x10000, as the favourites tap below shows.
            assertEquals(0, radio.mBand.value)
            idle(1000)
            assertEquals(listOf("999"), list.rows())
            // AM slot 7 gets the same rule as FM with a base of 0: id 7, area 7 / 6 = 1.
            assertEquals(listOf(7, 7, 999, 1), list.stations()[0])
            assertEquals("AM", v.text(R.id.style_radio_band))

            // the city's favourites; a tap tunes band then frequency
            v.click(R.id.radio_list_favorites)
            await { list.rows() == listOf("101.70") }
            list.getChildAt(0).performClick()
            assertEquals(listOf(0x10000, 10170), listOf(radio.mBand.value, radio.mFreq.value))
            await { v.text(R.id.style_radio_title) == "Traffic" }
            // the preset rows replaced by the favourites no longer mark the reused row
            idle(500)
            assertEquals(listOf("*101.70"), list.rows())

            // the favourite box saves to the provider; a change of local_assert reloads the title
            v.click(R.id.style_radio_favorite)
            val traffic = RadioProviderUtils.findRadioByCityAndFreq(activity.contentResolver, "Shenzhen", 10170)[0]
            assertFalse(traffic.favorite)
            traffic.title = "Traffic News"
            RadioProviderUtils.update(activity.contentResolver, traffic)
            idle(400)
            await { v.text(R.id.style_radio_title) == "Traffic News" }

            // the favourites asked for just before the content goes away are not shown
            v.click(R.id.radio_list_band_fm)
            val content = activity.find<RadioContent>()!!
            // uncaught collects throwables raised inside the block. The content is removed right
            // after favourites are requested, and the IO results are left to arrive afterwards.
            val errors = uncaught {
                v.click(R.id.radio_list_favorites)
                content.parentFragmentManager.beginTransaction().remove(content).commitNow()
                repeat(30) { Thread.sleep(10); idle() }
            }
            assertEquals(emptyList<Throwable>(), errors)
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun cardsShowTheTunedStationAndFallBackToDef() {
        stations()
        withLauncher { activity ->
            presets(null)
            val v = activity.find<StyleRadioWidget>()!!.requireView()
            // From 98.10, prev moves to the previous preset, 87.50.
            v.click(R.id.style_radio_prev)
            assertEquals(listOf("87.50", "MHz", "FM"), v.texts(R.id.style_radio_freq, R.id.style_radio_unit, R.id.style_radio_band_name))
            // no city: the station of "DEF"
            await { v.text(R.id.style_radio_title) == "City FM" }
            // Changing the city alone does not refresh the title. The tune to 98.10 that follows
            // shows the old title 100 ms later and Music Radio only after the further 60 ms.
            app.mainModel.city.value = "Shenzhen"
            v.click(R.id.style_radio_next)
            assertEquals(9810, radio.mFreq.value)
            idle(100)
            assertEquals("City FM", v.text(R.id.style_radio_title))
            idle(60)
            await { v.text(R.id.style_radio_title) == "Music Radio" }
            assertEquals("7x5", v.bitmapSize(R.id.style_radio_cover))
            // a long press seeks one step; no station: no title, the default icon
            v.findViewById<ImageView>(R.id.style_radio_prev).performLongClick()
            assertEquals(9800, radio.mFreq.value)
            idle(160)
            await { v.text(R.id.style_radio_title) == "" }
            assertEquals("160x160", v.bitmapSize(R.id.style_radio_cover))
            // Tuning 999 switches the card to the AM unit and band name.
            tuner.toFreq(999)
            assertEquals(listOf("999", "KHz", "AM"), v.texts(R.id.style_radio_freq, R.id.style_radio_unit, R.id.style_radio_band_name))

            // the negative screen's card
            tuner.toFreq(9810)
            // The pager is inside root_fragment here, and its page 0 holds NegativeRadio.
            activity.supportFragmentManager.findFragmentById(R.id.root_fragment)!!.requireView()
                .findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
            idle(1000)
            val n = activity.find<NegativeRadio>()!!.requireView()
            assertEquals(listOf("98.10", "MHz", "FM"), n.texts(R.id.style_radio_freq, R.id.style_radio_unit, R.id.style_radio_band_name))
            await { n.bitmapSize(R.id.style_radio_cover) == "7x5" }
            // From 98.10, next moves to the following preset, 101.70.
            n.click(R.id.style_radio_next)
            assertEquals("101.70", n.text(R.id.style_radio_freq))
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h720dp-land-mdpi")
    fun controlBarAndBrowserOfTheBaseUi() {
        stations()
        withLauncher { activity ->
            presets("Shenzhen")
            val bar = activity.find<RadioControlBar>()!!.requireView()
            // The band is shown as a drawable, so it is compared by the resource id it was created
            // from.
            fun bandIcon() = shadowOf(bar.findViewById<ImageView>(R.id.radio_ctr_band_name).drawable).createdFromResId
            assertEquals(listOf("98.10", "MHz"), bar.texts(R.id.radio_ctr_freq, R.id.radio_ctr_unit))
            assertEquals(R.drawable.radio_ctr_fm, bandIcon())
            await { bar.text(R.id.radio_ctr_channel_title) == "Music Radio" }
            assertEquals("7x5", bar.bitmapSize(R.id.radio_ctr_cover))
            // Tapping the cover starts an activity whose action and package are both
            // com.valdetra.radio.
            bar.click(R.id.radio_ctr_cover)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(listOf<String?>("com.valdetra.radio", "com.valdetra.radio"), listOf(started.action, started.`package`))

            // the panel switch shows the browser: the presets, the tuned one marked; a tap tunes it
            bar.click(R.id.radio_ctr_pannel_switch)
            idle(500)
            val list = activity.find<RadioBrowser>()!!.requireView().findViewById<RecyclerView>(R.id.radio_browser_list)
            assertEquals(listOf("87.50", "*98.10", "101.70"), list.rows())
            // Child 2 is 101.70. The selection mark moves only after the idle that follows.
            list.getChildAt(2).performClick()
            assertEquals(10170, radio.mFreq.value)
            idle(500)
            assertEquals(listOf("87.50", "98.10", "*101.70"), list.rows())
            await { bar.text(R.id.radio_ctr_channel_title) == "Traffic" }
            // AM: its icon and presets; no station on 522 kHz: no title, the default icon
            tuner.toBand(0)
            idle(500)
            assertEquals(listOf("999"), list.rows())
            assertEquals(R.drawable.radio_ctr_am, bandIcon())
            await { bar.text(R.id.radio_ctr_channel_title) == "" }
            assertEquals(R.drawable.radio_station_icon, shadowOf(bar.findViewById<ImageView>(R.id.radio_ctr_cover).drawable).createdFromResId)

            // a title lookup still pending when the bar goes away is dropped with it
            val errors = uncaught {
                tuner.toFreq(999)
                // RadioControlBar.me is removed at once, while the 999 title lookup started just
                // before is still pending.
                RadioControlBar.me.run { parentFragmentManager.beginTransaction().remove(this).commitNow() }
                idle(400)
                repeat(10) { Thread.sleep(10); idle() }
            }
            assertEquals(emptyList<Throwable>(), errors)
        }
    }
}
