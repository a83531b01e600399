/*
 * Checks the 1024-wide base home page. MainFragment swaps the fragments in its header and main
 * slots as the main model's appId changes, its mode buttons write appId back, and its slide state
 * drives both the panel and the checkbox that toggles it. Other tests cover the all-apps box on
 * SideFragment, the pip window's apps list, and the side panel's sizing and clocks. Each test
 * starts a fresh launcher, but AutoManager's model and StyleModel stay app-wide, so values set in
 * one step carry into the next.
 */
package com.valdetra.launcher11.base

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextClock
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.media.MediaController
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.apps.AppMetaData
import com.valdetra.launcher11.bt.BtAvControlBar
import com.valdetra.launcher11.click
import com.valdetra.launcher11.find
import com.valdetra.launcher11.install
import com.valdetra.launcher11.labels
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.music.MusicBrowser
import com.valdetra.launcher11.music.MusicControlBar
import com.valdetra.launcher11.radio.RadioBrowser
import com.valdetra.launcher11.radio.RadioControlBar
import com.valdetra.launcher11.startLauncher
import com.valdetra.launcher11.style.StyleEmbeddedWindow
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.text
import com.valdetra.manger.AutoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The base launcher's home page (car_launcher_01) at 1024 wide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h720dp-land-mdpi")
class BaseUiTest {
    /**
     * A getter, so each use asks AutoManager again instead of holding an instance from an earlier
     * test.
     */
    private val model get() = AutoManager.requestInstance().mainModel()
    private fun MainFragment.bar() = childFragmentManager.findFragmentById(R.id.widget_header)
    private fun MainFragment.panel() = childFragmentManager.findFragmentById(R.id.widget_main)
    /**
     * The checked mode button; -1 when none is checked, as RadioGroup reports it.
     */
    private fun MainFragment.mode() = requireView().findViewById<RadioGroup>(R.id.widget_modes).checkedRadioButtonId
    private fun MainFragment.panelShown() = requireView().findViewById<View>(R.id.widget_main).visibility == View.VISIBLE
    private fun MainFragment.view(id: Int) = requireView().findViewById<View>(id)

    private fun startMain(): MainFragment = startLauncher().find<MainFragment>()!!

    @Test
    fun appIdSwapsBarAndPanelAndAModeTapOpensItsApp() {
        val main = startMain()
        // appId 1 selects the radio bar, the radio browser and the radio mode, as asserted below.
        model.appId.value = 1
        idle(200)
        assertTrue(main.bar() is RadioControlBar)
        assertTrue(main.panel() is RadioBrowser)
        assertEquals(R.id.mode_radio, main.mode())
        // the bar's panel box opens the content panel
        main.view(R.id.radio_ctr_pannel_switch).performClick()
        idle()
        // Opening the panel both sets mSlideState and makes the main slot visible.
        assertTrue(main.mSlideState.value!! && main.panelShown())

        model.appId.value = 8
        idle(200)
        assertTrue(main.bar() is MusicControlBar)
        assertTrue(main.panel() is MusicBrowser)
        assertEquals(R.id.mode_music, main.mode())
        // the box follows the panel
        val box = main.view(R.id.music_ctr_panel) as CheckBox
        // The slide state set under appId 1 is still true, so the new music bar's box comes up
        // checked.
        assertTrue(box.isChecked)
        main.mSlideState.value = false
        idle()
        // Closing through the state unchecks the box and hides the slot in one pass.
        assertFalse(box.isChecked || main.panelShown())

        main.view(R.id.mode_radio).performClick()
        idle(200)
        assertEquals(1, model.appId.value)
        assertTrue(main.bar() is RadioControlBar)
        // Each mode writes its own appId: btav 3, third 10, music 8.
        for ((mode, id) in listOf(R.id.mode_btav to 3, R.id.mode_third to 10, R.id.mode_music to 8)) {
            main.view(mode).performClick()
            idle(200)
            assertEquals(id, model.appId.value)
        }
    }

    @Test
    fun closedPanelFor3And10NoModeForOthersSwitchingGuardAndPipAppRule() {
        val main = startMain()
        for ((id, bar, mode) in listOf(Triple(3, BtAvControlBar::class.java, R.id.mode_btav),
                Triple(10, MediaController::class.java, R.id.mode_third), Triple(5, MusicControlBar::class.java, -1))) {
            main.mSlideState.value = true
            model.appId.value = id
            idle(200)
            assertTrue("$id", bar.isInstance(main.bar()))
            assertEquals("$id", mode, main.mode())
            // For 3 and 10 the main slot holds EmptyFragment and stays hidden even though
            // mSlideState was just set true; 5 keeps the music browser open.
            if (id != 5) assertTrue(main.panel() is EmptyFragment && !main.panelShown())
            else assertTrue(main.panel() is MusicBrowser && main.panelShown())
        }
        // a tap while the model's change is applied opens nothing
        model.appId.value = 8
        // There is no idle after setting appId, so the tap lands while that change is still
        // pending, and appId stays 8.
        main.view(R.id.mode_radio).performClick()
        idle(200)
        assertEquals(8, model.appId.value)

        val modes = listOf(R.id.mode_music, R.id.mode_btav, R.id.mode_radio, R.id.mode_third)
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Registers org.maps as a launcher activity in the maps category, which the pip rule below
        // depends on.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .addCategory(Intent.CATEGORY_APP_MAPS).setPackage("org.maps"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.maps"; name = "Map" } })
        val pipApp = LauncherApplication.me.pipApp
        pipApp.value = AppMetaData("Video", ComponentName("org.video", "Play"), null)
        // While the pip app is not a maps app, none of the mode buttons can be tapped; with the
        // maps app, all four can.
        assertEquals(listOf(false, false, false, false), modes.map { main.view(it).isClickable })
        pipApp.value = AppMetaData("Maps", ComponentName("org.maps", "Map"), null)
        assertEquals(listOf(true, true, true, true), modes.map { main.view(it).isClickable })
    }

    @Test
    fun allAppsBoxShowsTheLauncherAppsAndATapStartsOne() {
        // Installed before start, so the all-apps list already holds both when SideFragment first
        // loads.
        install("org.a", "Alpha"); install("org.b", "Bravo")
        val side = startLauncher().find<SideFragment>()!!.requireView()
        side.click(R.id.all_apps_panel)
        idle(100)
        val list = side.findViewById<RecyclerView>(R.id.apps_list)
        assertTrue(list.isShown)
        // Alpha comes before Bravo, matching both the install order and alphabetical order.
        assertEquals(listOf("Alpha", "Bravo"), list.labels())
        list.getChildAt(1).performClick()
        // A tap on the second row starts that app's launcher activity, which install names
        // pkg.Main.
        assertEquals(ComponentName("org.b", "org.b.Main"), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component)
    }

    @Test
    fun mainCardShowsThePipWindowAndItsAppsList() {
        val pip = startMain().childFragmentManager.findFragmentById(R.id.pip_content) as StyleEmbeddedWindow
        assertTrue(pip.isResumed && pip.requireView().isShown)
        StyleModel.pipOverlayShowing.value = true
        idle(100)
        val list = pip.requireView().findViewById<RecyclerView>(R.id.pip_apps_list)
        // Read before the overlay flag is put back, so the app-wide StyleModel is reset before any
        // assertion can fail.
        val shown = list.isShown
        StyleModel.pipOverlayShowing.value = false
        assertTrue(shown)
        // The first entry of the pip apps list is the Add tile.
        assertEquals("Add", list.getChildAt(0).text(R.id.app_title))
    }

    @Test
    fun sidePanelAllAppsBoxSizingAndDateTime() {
        val activity = startLauncher()
        val side = activity.find<SideFragment>()!!
        val root = side.requireView()
        val box = root.findViewById<CheckBox>(R.id.all_apps_panel)
        val panel = root.findViewById<View>(R.id.all_apps)
        box.performClick()
        idle()
        assertTrue(side.mSlideState.value!! && panel.visibility == View.VISIBLE)
        side.mSlideState.value = false
        // No idle is needed: setting the state unchecks the box and hides the panel at once.
        assertFalse(box.isChecked || panel.visibility == View.VISIBLE)
        val album = activity.resources.getDimensionPixelSize(R.dimen.music_album_size)
        // The widgets area takes the side panel's height minus one album size.
        assertEquals(root.height - album, root.findViewById<View>(R.id.widgets_layout).height)

        // Robolectric keeps the window's visibility GONE, so the clocks are told they are shown
        val card = activity.find<DateTimeCard>()!!.requireView() as ViewGroup
        val texts = (0..1).map { (card.getChildAt(it) as TextClock).apply { onVisibilityAggregated(true) }.text }
        // The first clock shows hh:mm and the second a four-digit year; both texts go into the
        // failure message.
        assertTrue(texts.toString(), texts[0].matches(Regex("\\d\\d:\\d\\d.*")) && texts[1].contains(Regex("\\d{4}")))
    }
}
