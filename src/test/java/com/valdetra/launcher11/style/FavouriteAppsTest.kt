/*
 * Robolectric tests for the favourite apps row (StyleRecent) and the pip apps list
 * (StyleEmbeddedWindow), both saved as ComponentName lists through Settings. setUp registers seven
 * labelled launchable activities and forces the pip window to show with its overlay hidden. The
 * row helpers find a list child by its visible text. The dialog helpers act on the newest
 * DialogFragment and then idle, so the list has been rebuilt before the next assertion.
 */
package com.valdetra.launcher11.style

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.Settings
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

/** The favourite apps row (StyleRecent) and the pip apps list (StyleEmbeddedWindow). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class FavouriteAppsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Settings object on each access, so reads always go through what is stored for the
     * application.
     */
    private val settings get() = Settings(app)
    private val names = listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf")

    @Before
    fun setUp() {
        StyleModel.pipWindowShowing.value = true
        StyleModel.pipOverlayShowing.value = false
        val pm = shadowOf(app.packageManager)
        names.forEach {
            // addActivityIfNotPresent returns the ActivityInfo, and its nonLocalizedLabel is the
            // name the rows display.
            pm.addActivityIfNotPresent(cn(it)).nonLocalizedLabel = it
            pm.addIntentFilterForActivity(cn(it), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * For example, "Alpha" gives package "com.example.alpha" and class "com.example.alpha.Main".
     */
    private fun cn(name: String) = ComponentName("com.example.${name.lowercase()}", "com.example.${name.lowercase()}.Main")
    /**
     * The entry saved after the chosen apps, which both lists display as "Add".
     */
    private val placeholder = ComponentName("-", "-")

    /**
     * Reads only the children currently laid out in the RecyclerView.
     */
    private fun RecyclerView.rows(textId: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(textId).text.toString() }
    /**
     * If the text is absent, indexOf gives -1 and getChildAt returns null, so the caller's click
     * fails.
     */
    private fun RecyclerView.row(textId: Int, text: String) = getChildAt(rows(textId).indexOf(text))
    /**
     * Takes the last DialogFragment, so the one opened most recently wins.
     */
    private fun MainActivity.dialog() = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()
    private fun MainActivity.pick(name: String) {
        dialog()!!.requireView().findViewById<RecyclerView>(R.id.app_selection_list).row(R.id.app_name, name).performClick()
        idle()
    }
    private fun MainActivity.confirm(yes: Boolean) {
        dialog()!!.requireView().findViewById<View>(if (yes) R.id.confirm_yes else R.id.confirm_no).performClick()
        idle()
    }
    private fun MainActivity.recentRow() = find<StyleRecent>()!!.requireView().findViewById<RecyclerView>(R.id.recent_apps_list)

    @Test
    fun favouriteAppsAreAddedRemovedSavedAndStarted() {
        // The stored list has the Add entry in the middle and a component with no installed
        // activity. On start the row drops the unknown app, moves Add to the end and saves that
        // corrected order (233).
        settings.commonApps = listOf(cn("Alpha"), placeholder, ComponentName("com.gone", "com.gone.Main"), cn("Bravo"))
        var a = startLauncher()
        var row = a.recentRow()
        assertEquals(listOf("Alpha", "Bravo", "Add"), row.rows(R.id.app_name))
        assertEquals(listOf(cn("Alpha"), cn("Bravo"), placeholder), settings.commonApps)

        // Picking Alpha again adds no second copy, so four new apps join for six in all. With six
        // apps the Add row and the saved Add entry are both gone.
        for (name in listOf("Charlie", "Alpha", "Delta", "Echo", "Foxtrot")) {
            row.row(R.id.app_name, "Add").performClick()
            idle()
            a.pick(name)
        }
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot"), row.rows(R.id.app_name))
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot").map(::cn), settings.commonApps)

        // A long click asks for confirmation. "No" keeps Alpha, "yes" removes Bravo, and the Add
        // row comes back.
        row.row(R.id.app_name, "Alpha").performLongClick()
        idle()
        a.confirm(false)
        row.row(R.id.app_name, "Bravo").performLongClick()
        idle()
        a.confirm(true)
        val kept = listOf("Alpha", "Charlie", "Delta", "Echo", "Foxtrot", "Add")
        assertEquals(kept, row.rows(R.id.app_name))

        row.row(R.id.app_name, "Charlie").performClick()
        assertEquals(cn("Charlie"), shadowOf(app).nextStartedActivity.component)

        // A fresh launcher shows the same row, so the removal was saved.
        a = startLauncher()
        assertEquals(kept, a.recentRow().rows(R.id.app_name))
    }

    @Test
    fun pipAppsListAddsRemovesKeepsTheDefaultAndLaunchesIntoTheWindow() {
        // The system property names Delta's package as the default pip app. It is listed first,
        // and a long click on it opens no dialog (273).
        ShadowSystemProperties.override("persist.launcher.embedded_pkg", cn("Delta").packageName)
        var a = startLauncher()
        val window = a.find<StyleEmbeddedWindow>()!!
        val overlay = window.requireView().findViewById<View>(com.valdetra.embed.R.id.overlay_window)
        StyleModel.pipOverlayShowing.value = true
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        val list = window.requireView().findViewById<RecyclerView>(R.id.pip_apps_list)
        assertEquals(listOf("Delta", "Add"), list.rows(R.id.app_title))

        list.row(R.id.app_title, "Delta").performLongClick()
        idle()
        assertNull(a.dialog())
        // Here a long click on Add opens the app picker.
        list.row(R.id.app_title, "Add").performLongClick()
        idle()
        a.pick("Alpha")
        assertEquals(listOf("Delta", "Alpha", "Add"), list.rows(R.id.app_title))
        // The pip list is saved under its own key and also ends with the Add entry.
        assertEquals(listOf(cn("Delta"), cn("Alpha"), placeholder), settings.getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME))
        list.row(R.id.app_title, "Alpha").performLongClick()
        idle()
        a.confirm(true)
        assertEquals(listOf("Delta", "Add"), list.rows(R.id.app_title))

        // Clicking an app hosts it in the window, records it as the pip app, starts its activity
        // and hides the overlay.
        list.row(R.id.app_title, "Delta").performClick()
        idle()
        assertEquals(cn("Delta"), window.hostedTask)
        assertEquals(cn("Delta"), LauncherApplication.me.pipApp.value!!.componentName)
        assertEquals(cn("Delta"), shadowOf(app).nextStartedActivity.component)
        assertEquals(View.GONE, overlay.visibility)

        StyleModel.pipOverlayShowing.value = true
        val now = SystemClock.uptimeMillis()
        // A touch-down on the overlay hides it again.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle()
        assertEquals(View.GONE, overlay.visibility)

        // With embedded_notouch set, a click on the window view of a new launcher starts Delta
        // directly.
        ShadowSystemProperties.override("persist.launcher.embedded_notouch", "true")
        a = startLauncher()
        a.find<StyleEmbeddedWindow>()!!.requireView().performClick()
        assertEquals(cn("Delta"), shadowOf(app).nextStartedActivity.component)
    }
}
