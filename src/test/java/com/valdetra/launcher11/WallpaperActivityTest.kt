/*
 * Drives the wallpaper picker end to end: a long press on the home page starts WallpaperActivity,
 * which is then built from that started intent and checked for its three thumbnails, its selection
 * and its preview. WallpaperService replaces WallpaperManager.setResource and keeps the last
 * resource in a shared field. The test clears that field before tapping set and polls it
 * afterwards, because the call runs off the main thread. The final broadcast checks that the
 * picker finishes only after a delay.
 */
package com.valdetra.launcher11

import android.app.WallpaperManager
import android.content.Intent
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.style.StyleHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The system's wallpaper service as far as the picker uses it. Robolectric 4.18.1's own WallpaperManager shadow
 * names a class of SDK 36 (WallpaperDescription), so WallpaperManager cannot load under SDK 35 without this one.
 */
@Implements(WallpaperManager::class)
class WallpaperService {
    @Implementation
    fun setResource(resid: Int, which: Int): Int {
        // Recorded so the test can see which resource was set; the test clears it to 0 first, so 0
        // means the call has not happened yet.
        resource = resid
        return 1
    }

    companion object {
        /**
         * Volatile because the write happens on an IO thread while the test thread polls the field
         * in a sleep loop.
         */
        @Volatile
        var resource = 0
    }
}

/** The wallpaper picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [WallpaperService::class])
class WallpaperActivityTest {
    // Robolectric's ViewAnimator shadow keeps its own displayed index, so both images of the switcher are read
    private fun ImageSwitcher.images() =
        (0 until childCount).mapNotNull { (getChildAt(it) as ImageView).drawable?.let { d -> shadowOf(d).createdFromResId } }

    @Test
    fun longPressOnHomeThenPickSetAndCloseAfterTheBroadcast() {
        val launcher = startLauncher()
        assertTrue(launcher.find<StyleHome>()!!.requireView().performLongClick())
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(WallpaperActivity::class.java.name, started.component!!.className)
        // Built from the intent the launcher started, so the picker sees the same action and
        // extras the long press produced.
        val activity = Robolectric.buildActivity(WallpaperActivity::class.java, started).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.wallpapers_list)
        val preview = activity.findViewById<ImageSwitcher>(R.id.home_wallpaper)
        fun thumb(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.small_image)
        assertEquals(3, list.adapter!!.itemCount)
        // Thumbnails are set as view backgrounds, so their source resource is read from the
        // background drawable's shadow.
        assertEquals(listOf(R.drawable.wallpaper_def_small, R.drawable.wallpaper_02_small, R.drawable.wallpaper_03_small),
            (0..2).map { shadowOf(thumb(it).background).createdFromResId })
        // The first row, the default wallpaper, starts selected, and the preview shows its
        // full-size image.
        assertEquals(listOf(true, false, false), (0..2).map { thumb(it).isSelected })
        assertEquals(listOf(R.drawable.wallpaper_def), preview.images())

        // rows bound again keep one selection observer each
        repeat(3) { list.adapter!!.notifyDataSetChanged(); idle() }
        // LiveData keeps its observers in a private map; its size must equal the rows on screen,
        // so each rebind replaced its row's observer rather than adding one.
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(activity.mWallpaperName)
        assertEquals(list.childCount, observers.javaClass.getMethod("size").invoke(observers))

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // 500 ms lets the switcher's change of image run.
        idle(500)
        assertEquals(listOf(false, true, false), (0..2).map { thumb(it).isSelected })
        assertTrue(R.drawable.wallpaper_02 in preview.images())

        WallpaperService.resource = 0
        activity.findViewById<View>(R.id.setup_wallpaper).performClick()
        // WallpaperManager.setResource runs on an IO thread
        for (i in 0 until 500) if (WallpaperService.resource == 0) Thread.sleep(10)
        assertEquals(R.drawable.wallpaper_02, WallpaperService.resource)

        activity.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        idle(200)
        // The picker is still open 200 ms after the broadcast and is finishing by 400 ms, so it
        // closes after a delay within that window rather than at once.
        assertFalse(activity.isFinishing)
        idle(200)
        assertTrue(activity.isFinishing)
    }
}
