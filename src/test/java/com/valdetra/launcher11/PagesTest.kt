/*
 * Drives the launcher's pages under Robolectric: the apps button, ACTION_ALL_APPS, Back and a
 * swipe to the negative screen. install registers a launcher activity and broadcasts
 * PACKAGE_ADDED, so the drawer sees fake apps. Every action is followed by idle, which runs the
 * main looper long enough for fragment transactions and page animations to settle before anything
 * is asserted.
 */
package com.valdetra.launcher11

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.apps.ApplicationsCenter
import com.valdetra.launcher11.base.MainFragment
import com.valdetra.launcher11.style.NegativeScreen
import com.valdetra.launcher11.style.StyleApps
import com.valdetra.launcher11.style.StyleHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launcher's pages, Back, ACTION_ALL_APPS and the app drawers. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * A getter, so each access returns the current test's application rather than one captured
     * earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Stricter than find: the fragment's view must also be shown, meaning it and every ancestor
     * are visible and attached, so a resumed page hidden behind another page does not count.
     */
    private fun MainActivity.shows(c: Class<*>) =
        supportFragmentManager.allFragments().any { c.isInstance(it) && it.isResumed && it.isVisible && it.requireView().isShown }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    fun appsButtonListsInstalledAppsUpdatesStartsOneAndBackReturnsHome() {
        // The apps are installed out of order, so the expected list on the next lines shows that
        // the drawer sorts them by label.
        install("org.a", "Alpha"); install("org.c", "Charlie"); install("org.b", "Bravo")
        val activity = startLauncher()
        activity.find<StyleHome>()!!.requireView().findViewById<View>(R.id.iv_app).performClick()
        idle(500)
        val list = activity.find<StyleApps>()!!.requireView().findViewById<RecyclerView>(R.id.apps_list)
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), list.labels())
        assertNotNull(list.getChildAt(0).findViewById<ImageView>(R.id.app_icon).drawable)

        // Delta is installed while the drawer is open, so the list must update from the broadcast
        // alone.
        install("org.d", "Delta")
        idle(100)
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), list.labels())
        // Row 3 is Delta; install named its activity pkg.Main, hence the expected component
        // org.d/org.d.Main.
        list.getChildAt(3).performClick()
        assertEquals(ComponentName("org.d", "org.d.Main"), shadowOf(app).nextStartedActivity.component)

        activity.onBackPressed()
        idle(500)
        assertNotNull(activity.find<StyleHome>())
    }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun appsButtonOpensTheAppsPageThroughTheRootAt1920() {
        val activity = startLauncher()
        activity.find<StyleHome>()!!.requireView().findViewById<View>(R.id.iv_app).performClick()
        idle(500)
        assertTrue(activity.shows(StyleApps::class.java))
        assertFalse(activity.shows(StyleHome::class.java))
    }

    @Test
    fun allAppsOpensTheAppsPageAndBackReturnsToTheDefaultPageOnEachRoot() {
        // Width to the page each root shows by default: MainFragment below 1280dp, StyleHome at
        // 1280dp and above.
        val defaults = mapOf(1024 to MainFragment::class.java, 1280 to StyleHome::class.java,
            1600 to StyleHome::class.java, 1920 to StyleHome::class.java)
        for ((width, default) in defaults) {
            // Changing the qualifiers inside the loop applies them to the activity built in this
            // iteration.
            RuntimeEnvironment.setQualifiers("w${width}dp-h720dp-land-mdpi")
            val allApps = Intent(Intent.ACTION_ALL_APPS)
            // 1920: the launching intent; the others: a new intent to the running launcher
            val controller = Robolectric.buildActivity(MainActivity::class.java, if (width == 1920) allApps else null).setup()
            idle(500)
            val activity = controller.get()
            // newIntent delivers ACTION_ALL_APPS to the activity that is already running.
            if (width != 1920) controller.newIntent(allApps)
            idle(500)
            assertTrue("$width", activity.shows(ApplicationsCenter::class.java))
            repeat(2) { // Back, then Back on the default page
                activity.onBackPressed()
                idle(500)
                assertTrue("$width", activity.shows(default))
                assertFalse(activity.shows(ApplicationsCenter::class.java))
            }
            // A second Back on the default page must not finish the launcher.
            assertFalse(activity.isFinishing)
            // The activity is destroyed so it does not keep running alongside the next width's
            // activity.
            controller.pause().stop().destroy()
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    fun swipingToTheNegativeScreenLeavesHostTopUntilBack() {
        val activity = startLauncher()
        val pager = activity.supportFragmentManager.findFragmentById(R.id.root_fragment)!!
            .requireView().findViewById<ViewPager2>(R.id.viewPager)
        assertTrue(activity.isHostTop())
        pager.beginFakeDrag()
        // Ten drags of 100px each move the content 1000px to the right, toward the page before
        // index 1.
        repeat(10) { pager.fakeDragBy(100f); idle(16) }
        pager.endFakeDrag()
        idle(1000)
        // The pager sits on index 0, which is the NegativeScreen page.
        assertEquals(0, pager.currentItem)
        assertTrue(activity.shows(NegativeScreen::class.java))
        assertFalse(activity.isHostTop())

        activity.onBackPressed()
        idle(500)
        // Back from the negative screen moves the pager back to index 1, where StyleHome shows
        // again.
        assertEquals(1, pager.currentItem)
        assertTrue(activity.isHostTop())
        assertTrue(activity.shows(StyleHome::class.java))
    }
}
