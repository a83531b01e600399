/*
 * Robolectric tests of the online-radio content. Stations are seeded into list 8 of the
 * MediaProvider, and the launcher is opened with openAppId(7) before the card is expanded to
 * OnlineContent. The tests check that a tapped station shows a loading animation and then the
 * pause icon, and that the favourite box writes the flag. They also check that the negative screen
 * follows the same player and that scrolled rows stop listening. An empty provider shows a no-data
 * message until a station is inserted.
 */
package com.valdetra.launcher11.music

import android.content.ContentValues
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.startWithCard
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.text
import com.valdetra.launcher11.until
import com.valdetra.launcher11.style.media.content.OnlineContent
import com.valdetra.launcher11.style.media.content.OnlineItem
import com.valdetra.launcher11.style.negative.NegativeOnline
import com.valdetra.manger.AutoManager
import com.valdetra.media.provider.MediaProvider
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Online radio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class OnlineJobsTest {
    private fun MediaProvider.station(title: String, vararg more: Pair<String, String>) =
        insert(MediaProvider.listUri(8), ContentValues().apply {
            put(MediaProvider.PATH, "http://radio/$title"); put(MediaProvider.TITLE, title)
            more.forEach { (k, v) -> put(k, v) }
        })

    /**
     * expandCard takes its type from the declared return type, OnlineContent. The 500 ms idle lets
     * openAppId(7) take effect before the card is tapped.
     */
    private fun startOnline(): Pair<com.valdetra.launcher11.MainActivity, OnlineContent> {
        val activity = startWithCard()
        AutoManager.requestInstance().openAppId(7)
        idle(500)
        return activity to activity.expandCard()
    }

    @Test
    fun onlineContentPlaysTheTappedStationWithLoadingThenPause() {
        mediaProvider().apply {
            station("Jazz FM", MediaProvider.COUNTRY to "UK", MediaProvider.LOCAL to "London", MediaProvider.TYPE to "Jazz")
            station("Rock One")
        }
        val (activity, content) = startOnline()
        val v = content.requireView()
        val list = v.findViewById<RecyclerView>(R.id.style_radio_list)
        // The test waits for both rows and also for the first row's extra columns, not only for
        // the row count.
        until { list.rows().size == 2 && list.rows()[0].contains("UK") }
        // The extra columns appear after the title in the order country, local, type.
        assertEquals(listOf("01 Jazz FM UK London Jazz", "02 Rock One"), list.rows())

        list.getChildAt(0).performClick()
        idle()
        assertEquals(listOf(true, false), (0..1).map { list.getChildAt(it).isSelected })
        // Right after the tap, the play button shows the loading animation. After a further 1000
        // ms, it shows pause.
        assertEquals("online_loading_anim", v.icon(R.id.music_play_pause))
        until { v.text(R.id.style_radio_freq_title) == "Jazz FM" }
        // The artist line joins country, local and type with spaces.
        assertEquals("UK London Jazz", v.text(R.id.song_artist))
        idle(1000)
        assertEquals("icon_style_media_pause", v.icon(R.id.music_play_pause))

        settleIo()
        v.findViewById<View>(R.id.style_music_favorite).performClick()
        // Flags come back in provider order, so only Jazz FM is a favourite.
        assertEquals(listOf(true, false), MediaProviderUtils.onlineRadios(activity.contentResolver).map { it.favorite })

        // The card and the negative screen follow the same player.
        activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
        idle(500)
        val negative = activity.find<NegativeOnline>()!!.requireView()
        until { negative.text(R.id.media_title) == "Jazz FM" }
        assertEquals("icon_style_media_pause", negative.icon(R.id.media_play_pause))
        negative.findViewById<View>(R.id.media_play_pause).performClick()
        assertEquals("icon_style_media_play", negative.icon(R.id.media_play_pause))
    }

    @Test
    fun rowsScrolledToOtherStationsStopListening() {
        // Twelve stations make the list long enough to scroll.
        mediaProvider().apply { (1..12).forEach { station("Station $it") } }
        val list = startOnline().second.requireView().findViewById<RecyclerView>(R.id.style_radio_list)
        until { list.childCount > 0 }
        // Scrolling to the end and back makes the list rebind its rows to other stations.
        list.scrollToPosition(11)
        idle()
        list.scrollToPosition(0)
        idle()
        // only the shown rows and the two the list keeps for scrolling back listen to the player
        val listeners = MediaPresenter::class.java.getDeclaredField("stateListeners").apply { isAccessible = true }
            .get(LauncherApplication.me.onlinePresenter) as List<*>
        assertTrue(listeners.count { it is OnlineItem } <= list.childCount + 2)
    }

    @Test
    fun emptyStationListShowsNoDataUntilTheProviderChanges() {
        // The provider is set up with no stations.
        val media = mediaProvider()
        val v = startOnline().second.requireView()
        until { v.findViewById<View>(R.id.style_music_no_data_msg).isShown }
        assertEquals(View.GONE, v.findViewById<View>(R.id.tv_onlinelist).visibility)
        // With no station playing, the title falls back to the mode name.
        assertEquals("Online radio", v.text(R.id.style_radio_freq_title))

        // After one insert, the no-data message hides and the list label shows again.
        media.station("Rock One")
        idle(300)
        val list = v.findViewById<RecyclerView>(R.id.style_radio_list)
        until { list.childCount == 1 }
        assertEquals(View.GONE, v.findViewById<View>(R.id.style_music_no_data_msg).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_onlinelist).visibility)
    }
}
