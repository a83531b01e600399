/*
 * Checks, under Robolectric at four landscape widths with a 720dp height, which root fragment
 * MainActivity puts in R.id.root_fragment and which page that root's pager starts on. Each test
 * starts the launcher with startLauncher, casts the root to the class it expects, reads the
 * pager's currentItem and looks for the default page with find, which only returns resumed,
 * visible fragments.
 */
package com.valdetra.launcher11

import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.base.Host
import com.valdetra.launcher11.base.MainFragment
import com.valdetra.launcher11.style.StyleContainer1600x720
import com.valdetra.launcher11.style.StyleContainer1920x720
import com.valdetra.launcher11.style.StyleHome
import com.valdetra.launcher11.style.StyleHost
import com.valdetra.launcher11.style.StyleHost1600
import com.valdetra.launcher11.style.StyleHost1920
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The root fragment and its default page at each screen width. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A root of another class fails the test with a ClassCastException at the cast, before any
     * assertion runs.
     */
    private fun MainActivity.root() = supportFragmentManager.findFragmentById(R.id.root_fragment)

    @Test
    @Config(qualifiers = "w1024dp-h720dp-land-mdpi")
    fun below1280ShowsHostOnTheLauncherPage() {
        val activity = startLauncher()
        val host = activity.root() as Host
        // Below 1280dp the Host pager (id viewpage) starts on index 1, and MainFragment must be
        // resumed and visible.
        assertEquals(1, host.requireView().findViewById<ViewPager2>(R.id.viewpage).currentItem)
        assertNotNull(activity.find<MainFragment>())
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    fun from1280ShowsStyleHostOnStyleHome() {
        val activity = startLauncher()
        assertTrue(activity.root() is StyleHost)
        // StyleHost exposes its pager statically, so the !! fails the test if no StyleHost has set
        // it.
        assertEquals(0, StyleHost.viewPage!!.currentItem)
        assertNotNull(activity.find<StyleHome>())
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun from1600ShowsContainer1600OnStyleHost1600() {
        val activity = startLauncher()
        val root = activity.root() as StyleContainer1600x720
        // At 1600dp the container's pager starts on index 2; at 1920dp it starts on index 1, so
        // the default index depends on the width.
        assertEquals(2, root.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertNotNull(activity.find<StyleHost1600>())
        assertNotNull(activity.find<StyleHome>())
        // Right after start, isHostTop must be true, which the negative-screen swipe test then
        // uses as its baseline.
        assertTrue(activity.isHostTop())
    }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun from1920ShowsContainer1920OnStyleHost1920() {
        val activity = startLauncher()
        val root = activity.root() as StyleContainer1920x720
        assertEquals(1, root.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertNotNull(activity.find<StyleHost1920>())
        assertNotNull(activity.find<StyleHome>())
        assertTrue(activity.isHostTop())
    }
}
