/*
 * Tests the Bluetooth music views against BluetoothModel. The tests set its LiveData fields
 * directly and read the views without idling, so each view updates as soon as a value is set on
 * the main thread. connect fakes the A2DP link coming up or going down through three fields, and
 * cover writes a real PNG of a chosen size for iconPath. Each key or button press is checked as a
 * string recorded in AutoManager's sent list, which is cleared just before. Each test opens appId
 * 3 inside withLauncher: at 1920 wide for the card, the expanded content and the negative page,
 * and at 1024 for the control bar.
 */
package com.valdetra.launcher11.bt

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.radio.await
import com.valdetra.launcher11.radio.bitmapSize
import com.valdetra.launcher11.radio.withLauncher
import com.valdetra.launcher11.click
import com.valdetra.launcher11.text
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.style.media.StyleBtMusicWidget
import com.valdetra.launcher11.style.media.content.BtMusicContent
import com.valdetra.launcher11.style.negative.NegativeBtMusic
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BtMusicJobsTest {
    /**
     * A getter, so every read goes through the current application's view model provider.
     */
    private val bt get() = LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    private val sent get() = AutoManager.requestInstance().sent

    /** The device reports the A2DP link up (or down). */
    private fun connect(up: Boolean) {
        bt.setAd2dpConnecting(up)
        bt.isA2dpConnected().value = up
        bt.bluetoothState.value = if (up) 2 else 0
    }

    /**
     * The bitmap is encoded into a temporary file, so the view has to decode it from a path; the
     * returned path is fed to iconPath.
     */
    private fun cover(w: Int, h: Int) = File.createTempFile("cover", ".png").also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun btMusicContentShowsConnectionTrackTimesAndDevices() {
        withLauncher { activity ->
            LauncherApplication.me.mainModel.appId.value = 3
            idle(500)
            val card = activity.find<StyleBtMusicWidget>()!!.requireView()
            // With nothing connected, the card shows the disconnected title.
            assertEquals("Bluetooth disconnected", card.text(R.id.media_title))
            card.click(R.id.media_expand)
            idle(500)
            val v = activity.find<BtMusicContent>()!!.requireView()
            assertEquals("Disconnected", v.text(R.id.style_btav_conection))
            // The message area stays hidden while disconnected.
            assertEquals(View.GONE, v.findViewById<View>(R.id.style_btav_msg_layout).visibility)

            connect(true)
            bt.title.value = "Song X"
            bt.artist.value = ""
            bt.totalTime.value = 245000
            bt.playTime.value = 61000
            // An empty artist falls back to "Unknown artist"; 61000 ms shows as 01:01 and 245000
            // ms as 04:05.
            assertEquals(listOf("Connected", "Song X", "Unknown artist", "01:01/04:05"),
                listOf(R.id.style_btav_conection, R.id.style_btav_title, R.id.style_btav_artist, R.id.style_btav_playtime).map { v.text(it) })
            val bar = v.findViewById<ProgressBar>(R.id.style_btav_seekbar)
            assertEquals(listOf(245000, 61000), listOf(bar.max, bar.progress))
            // 250000 ms is past the 245000 ms length, so both the bar and the time text keep
            // 61000.
            bt.playTime.value = 250000
            assertEquals(61000, bar.progress)
            assertEquals("01:01/04:05", v.text(R.id.style_btav_playtime))

            // one device: its name and the phone's battery; several: the one with A2DP
            val battery = v.findViewById<ProgressBar>(R.id.style_btav_battery)
            bt.connectedDevName.value = "Pixel"
            bt.phoneBattery.value = "80"
            assertEquals(listOf("Pixel", "80"), listOf(v.text(R.id.style_btav_device), "${battery.progress}"))
            // Once isMultiDevice is true, the content shows Phone B and its battery of 55 instead
            // of Pixel and 80.
            bt.mDevices.value = listOf(SlaveDevice("0", "Phone A", hfpState = 2, battery = 10), SlaveDevice("1", "Phone B", 2, 2, 55))
            bt.isMultiDevice.value = true
            assertEquals(listOf("Phone B", "55"), listOf(v.text(R.id.style_btav_device), "${battery.progress}"))
            // the single device's name and battery no longer apply
            bt.connectedDevName.value = "Pixel 2"
            bt.phoneBattery.value = "30"
            // While multi-device is on, changes to the single device's name and battery leave the
            // shown values alone.
            assertEquals(listOf("Phone B", "55"), listOf(v.text(R.id.style_btav_device), "${battery.progress}"))

            // the cover from iconPath, the keys, the device manager and the Bluetooth audio app
            bt.iconPath.value = cover(9, 3)
            // Covers are decoded on the IO dispatcher, so the test waits until the icon holds the
            // 9x3 bitmap.
            await { v.bitmapSize(R.id.style_btav_icon) == "9x3" }
            sent.clear()
            v.click(R.id.style_btav_prev, R.id.style_btav_play_pause, R.id.style_btav_next, R.id.style_btav_device_manager)
            // One command per key, in tap order; the device manager goes through sendOnClick
            // instead.
            assertEquals(listOf("command(0, 133, 88)", "command(0, 133, 85)", "command(0, 133, 87)", "sendOnClick(514)"), sent)
            v.click(R.id.style_btav_icon)
            val started = shadowOf(activity).nextStartedActivity
            // Tapping the cover opens the Bluetooth audio app by its action, aimed at the media
            // package.
            assertEquals(listOf<String?>("com.valdetra.btav", "com.valdetra.media"), listOf(started.action, started.`package`))
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun cardAndNegativeScreenFallBackToTheBluetoothAudioTitle() {
        withLauncher { activity ->
            LauncherApplication.me.mainModel.appId.value = 3
            idle(500)
            val card = activity.find<StyleBtMusicWidget>()!!.requireView()
            connect(true)
            bt.title.value = ""
            // With the link up and no title, the card shows "Bluetooth audio" rather than the
            // disconnected text.
            assertEquals(listOf("Bluetooth audio", "Unknown artist"), listOf(card.text(R.id.media_title), card.text(R.id.media_artist)))
            bt.title.value = "Song X"
            bt.totalTime.value = 245000
            bt.playTime.value = 61000
            assertEquals("Song X", card.text(R.id.media_title))
            sent.clear()
            card.click(R.id.media_prev, R.id.media_play_pause, R.id.media_next)
            assertEquals(listOf("command(0, 133, 88)", "command(0, 133, 85)", "command(0, 133, 87)"), sent)

            val root = activity.supportFragmentManager.findFragmentById(R.id.root_fragment)!!
            // Page 0 of the root pager holds the negative screen; it is shown without a smooth
            // scroll, then idled long enough for its fragments to resume.
            root.requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
            idle(1000)
            val n = activity.find<NegativeBtMusic>()!!.requireView()
            // The third field shows the track's full length, 04:05, not the time left.
            assertEquals(listOf("Song X", "01:01", "04:05"), listOf(R.id.media_title, R.id.media_play_time, R.id.media_play_remine).map { n.text(it) })
            bt.playTime.value = 250000
            // A play time past the length is ignored here too.
            assertEquals("01:01", n.text(R.id.media_play_time))
            connect(false)
            // Dropping the link replaces the title even though bt.title still holds "Song X".
            assertEquals("Bluetooth disconnected", n.text(R.id.media_title))
            // its expand button closes the pip window
            StyleModel.pipWindowShowing.value = true
            n.click(R.id.media_expand)
            idle()
            // Compared with false because the LiveData value is a nullable Boolean.
            assertEquals(false, StyleModel.pipWindowShowing.value)
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h720dp-land-mdpi")
    fun controlBarShowsTitleCoverAndSendsKeys() {
        withLauncher { activity ->
            LauncherApplication.me.mainModel.appId.value = 3
            idle(500)
            val v = activity.find<BtAvControlBar>()!!.requireView()
            // The control bar also starts out disconnected.
            assertEquals("Bluetooth disconnected", v.text(R.id.media_title))
            connect(true)
            bt.title.value = ""
            // Unlike the card, the bar falls back to "Unknown" for an empty title.
            assertEquals(listOf("Unknown", "Unknown artist"), listOf(v.text(R.id.media_title), v.text(R.id.media_artist)))
            bt.title.value = "Song X"
            assertEquals("Song X", v.text(R.id.media_title))

            // the cover rounded, on a blurred background of the cover's size; an empty path: the Bluetooth icon
            fun background() = (v.background as BitmapDrawable).bitmap.let { "${it.width}x${it.height}" }
            bt.iconPath.value = cover(9, 3)
            // The icon is scaled to 250x250, while the blurred background keeps the cover's own
            // 9x3 size.
            assertEquals(listOf("250x250", "9x3"), listOf(v.bitmapSize(R.id.media_icon), background()))
            bt.iconPath.value = ""
            // An empty path falls back to the Bluetooth icon, whose background is 120x120.
            assertEquals("120x120", background())
            // a file that does not decode: the Bluetooth icon too
            ShadowBitmapFactory.setAllowInvalidImageData(false)
            bt.iconPath.value = "/no/such/cover.png"
            // A failed decode gives the same 120x120 fallback, while the icon stays at 250x250.
            assertEquals(listOf("250x250", "120x120"), listOf(v.bitmapSize(R.id.media_icon), background()))

            sent.clear()
            v.click(R.id.media_ctrl_prev, R.id.media_ctrl_play_pause, R.id.media_ctrl_next)
            // The bar's keys send the same three commands as the card's.
            assertEquals(listOf("command(0, 133, 88)", "command(0, 133, 85)", "command(0, 133, 87)"), sent)
        }
    }
}
