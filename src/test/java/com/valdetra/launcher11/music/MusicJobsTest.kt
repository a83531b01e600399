/*
 * Robolectric tests of the local-music screens, together with helpers that OnlineJobsTest also
 * uses. The helpers seed a MediaProvider with three songs in list 1 and let pending IO callbacks
 * drain on the main looper. They also read a view's icon as its resource entry name, flatten list
 * rows to text, and tap a card's expand button. Each test seeds the songs, starts the launcher and
 * drives the expanded MusicContent, the card, the negative screen, or the control bar with its
 * browser. The tests assert row text, selection, play time, play modes and favourites written to
 * list 3. They also check that the list reloads after provider changes and that rows stop
 * listening to the player once replaced.
 */
package com.valdetra.launcher11.music

import android.content.ContentValues
import android.database.ContentObserver
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.startWithCard
import com.valdetra.launcher11.base.MainFragment
import com.valdetra.launcher11.allFragments
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.launcher11.style.media.MediaExpand
import com.valdetra.launcher11.style.media.StyleMusicWidget
import com.valdetra.launcher11.style.media.content.MusicContent
import com.valdetra.launcher11.style.media.content.MusicItem
import com.valdetra.launcher11.style.negative.NegativeMusic
import com.valdetra.manger.AutoManager
import com.valdetra.media.MediaFiles
import com.valdetra.media.provider.MediaProvider
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.valdetra.launcher11.text
import com.valdetra.launcher11.until

// Helpers shared with OnlineJobsTest.

internal fun mediaProvider(): MediaProvider =
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaProvider.AUTHORITY)

/** Three songs in the play list; Song C is a favourite. */
internal fun threeSongs() = mediaProvider().apply {
    // Each triple is title, artist and length in ms: 185000 is 03:05, 200000 is 03:20 and 90000 is
    // 01:30. Song B stores MediaFiles.UNKNOWN as its artist, and the tests expect it to be shown
    // as "Unknown artist".
    listOf(Triple("Song A", "Artist A", 185000), Triple("Song B", MediaFiles.UNKNOWN, 200000), Triple("Song C", "Artist C", 90000))
        .forEach { (title, artist, ms) ->
            insert(MediaProvider.listUri(1), ContentValues().apply {
                // The path is built from the title, so Song A becomes /sdcard/Music/Song A.mp3.
                put(MediaProvider.PATH, "/sdcard/Music/$title.mp3")
                put(MediaProvider.DISPLAY_NAME, title)
                put(MediaProvider.ARTIST, artist)
                put(MediaProvider.DURATION, ms)
                // Only Song C starts flagged, so a favourites view shows just Song C until a test
                // flags another song.
                put(MediaProvider.FAVORITE, if (title == "Song C") 1 else 0)
            })
        }
}

/** Lets the pending Dispatchers.IO look-ups (covers, favourite flags) deliver before a tap depends on them. */
internal fun settleIo() = repeat(10) { Thread.sleep(10); idle() }

/**
 * Reads the resource that the ImageView's drawable was created from through its Robolectric
 * shadow. Assertions can then compare names such as icon_style_media_pause instead of drawable
 * objects.
 */
internal fun View.icon(id: Int): String =
    resources.getResourceEntryName(shadowOf(findViewById<ImageView>(id).drawable).createdFromResId)

/**
 * Only attached children count, so rows scrolled out of view are missing. Each row's non-blank
 * texts are joined depth first with single spaces, giving for example "01 Song A Artist A".
 */
internal fun RecyclerView.rows(): List<String> = (0 until childCount).map { texts(getChildAt(it)).joinToString(" ") }
/**
 * A TextView is checked before ViewGroup; any other view adds nothing.
 */
private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the card's expand button and returns the content MediaExpand shows. */
internal inline fun <reified T : Fragment> MainActivity.expandCard(): T {
    // Used only in failure messages: it names the fragments that are resumed and visible at that
    // moment.
    val shown = { supportFragmentManager.allFragments().filter { it.isResumed && it.isVisible }.map { it.javaClass.simpleName } }
    // If no CardFragment exists, this fails with the list of shown fragments instead of a bare
    // null error.
    checkNotNull(find<CardFragment>()) { "no card in ${shown()}" }.requireView().findViewById<View>(R.id.media_expand).performClick()
    until { find<T>() != null }
    // until can stop without the condition holding, so the find is repeated to fail with a message
    // naming the missing type.
    return checkNotNull(find<T>()) { "no ${T::class.simpleName} in ${shown()}" }
}

/** Local music. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class MusicJobsTest {

    @Test
    fun musicContentPlaysTheTappedSongAndSavesTheFavourite() {
        // Each test seeds its own provider, so every test starts from the same three songs.
        threeSongs()
        val activity = startWithCard()
        val v = activity.expandCard<MusicContent>().requireView()
        val list = v.findViewById<RecyclerView>(R.id.style_radio_list)
        // Rows are bound asynchronously, so the test waits until all three are attached before
        // reading them.
        until { list.childCount == 3 }
        // Row numbers are two digits, and Song B's stored unknown artist is shown as text.
        assertEquals(listOf("01 Song A Artist A", "02 Song B Unknown artist", "03 Song C Artist C"), list.rows())
        // With nothing playing, the title shows the mode name.
        assertEquals("Music", v.text(R.id.style_radio_freq_title))

        // Child 1 is Song B. Idling 2500 ms then advances playback, and 2500 ms truncated to whole
        // seconds gives the 00:02 below.
        list.getChildAt(1).performClick()
        idle(2500)
        assertEquals(listOf(false, true, false), (0..2).map { list.getChildAt(it).isSelected })
        assertEquals("Song B", v.text(R.id.style_radio_freq_title))
        assertEquals("Unknown artist", v.text(R.id.song_artist))
        assertEquals("icon_style_media_pause", v.icon(R.id.music_play_pause))
        // 00:02 is the time played and 03:20 is Song B's 200000 ms length.
        assertEquals("00:02/03:20", v.text(R.id.play_time))
        settleIo()
        v.findViewById<View>(R.id.style_music_favorite).performClick()
        // After the tap, list 3 returns Song B followed by the already flagged Song C.
        assertEquals(listOf("Song B", "Song C"), MediaProviderUtils.audios(activity.contentResolver, 3).map { it.displayName })

        // showing another song's flag in the box saves nothing
        var saves = 0
        // Counts every notification on list 3 from here on. The prev step below only shows Song
        // A's flag, so the count must stay 0.
        activity.contentResolver.registerContentObserver(MediaProvider.listUri(3), false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { saves++ }
        })
        v.findViewById<View>(R.id.music_prev).performClick()
        settleIo()
        assertEquals(0, saves)
        // From Song A, two nexts reach Song C. The two prevs below then return to Song A.
        v.findViewById<View>(R.id.music_next).performClick()
        v.findViewById<View>(R.id.music_next).performClick()
        assertEquals("Song C", v.text(R.id.style_radio_freq_title))
        v.findViewById<View>(R.id.music_prev).performClick()
        v.findViewById<View>(R.id.music_prev).performClick()
        assertEquals("Song A", v.text(R.id.style_radio_freq_title))

        // The mode button cycles LIST -> LOOP -> SINGLE -> SHUFFLE -> LIST.
        val modes = (1..4).map { v.findViewById<View>(R.id.music_loop_mode).performClick(); v.icon(R.id.music_loop_mode) }
        // Each entry is the icon read right after one click, so the fourth click brings the cycle
        // back to the list icon.
        assertEquals(listOf("style_media_expand_loop", "style_media_expand_single", "style_media_expand_shuff", "style_media_expand_list"), modes)

        // The seek is sent on release.
        val bar = v.findViewById<SeekBar>(R.id.play_seek_bar)
        // Calling the listener directly stands in for a drag: start, a user change to 125400 ms,
        // then release.
        shadowOf(bar).onSeekBarChangeListener.apply {
            onStartTrackingTouch(bar); onProgressChanged(bar, 125400, true); onStopTrackingTouch(bar)
        }
        // 125400 ms truncates to 125 s, which is 02:05. The total 03:05 is Song A's length because
        // Song A is current again.
        assertEquals("02:05/03:05", v.text(R.id.play_time))
    }

    @Test
    fun cardAndNegativeScreenShowTheSameSong() {
        threeSongs()
        val activity = startWithCard()
        // The card here is the StyleMusicWidget.
        val card = activity.find<StyleMusicWidget>()!!.requireView()
        // With no song the title falls back to the mode title and the bar to 100000.
        assertEquals("Music", card.text(R.id.media_title))
        assertEquals(100000, card.findViewById<SeekBar>(R.id.media_progress).max)

        // Play with no song chosen starts Song A, the first row of list 1.
        card.findViewById<View>(R.id.media_play_pause).performClick()
        idle(2500)
        assertEquals("Song A", card.text(R.id.media_title))
        assertEquals("icon_style_media_pause", card.icon(R.id.media_play_pause))
        // The bar's progress is in ms, so 2500 ms played divides down to 2.
        assertEquals(2, card.findViewById<SeekBar>(R.id.media_progress).progress / 1000)

        // Page 0 of the pager holds the negative screen, whose NegativeMusic is found below.
        activity.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
        idle(1000)  // 3500 ms played
        val negative = activity.find<NegativeMusic>()!!.requireView()
        assertEquals("Song A", negative.text(R.id.media_title))
        assertEquals("Artist A", negative.text(R.id.media_artist))
        assertEquals("icon_style_media_pause", negative.icon(R.id.media_play_pause))
        // The first field shows 3 whole seconds played. The second field shows 03:05, Song A's
        // full length.
        assertEquals("00:03 03:05", negative.text(R.id.media_play_time) + " " + negative.text(R.id.media_play_remine))
        // Pausing from the negative screen swaps its icon back to play.
        negative.findViewById<View>(R.id.media_play_pause).performClick()
        assertEquals("icon_style_media_play", negative.icon(R.id.media_play_pause))
    }

    @Test
    @Config(qualifiers = "w1024dp-h720dp-land-mdpi")
    fun controlBarAndBrowserPlayFromTheLists() {
        threeSongs()
        val activity = startLauncher()
        AutoManager.requestInstance().openAppId(8)
        idle(500)
        val main = activity.find<MainFragment>()!!
        val bar = activity.find<MusicControlBar>()!!
        val browser = activity.find<MusicBrowser>()!!.requireView()
        val panel = main.requireView().findViewById<View>(R.id.widget_main)

        // The panel button toggles widget_main: the first click shows it and the click at the end
        // hides it.
        bar.requireView().findViewById<View>(R.id.music_ctr_panel).performClick()
        idle()
        assertTrue(panel.isShown)
        val list = browser.findViewById<RecyclerView>(R.id.music_browser_list)
        until { list.childCount == 3 }
        // Child 1 of the browser list is Song B.
        list.getChildAt(1).performClick()
        idle()
        assertEquals("Song B", bar.requireView().text(R.id.music_ctr_title))
        // Seeks on release; the remaining time is whole seconds, truncated.
        val seek = bar.requireView().findViewById<SeekBar>(R.id.music_ctr_seekbar)
        shadowOf(seek).onSeekBarChangeListener.apply {
            // Song B is 200000 ms long, so 200000 - 65500 = 134500 ms, truncated to 134 s, gives
            // -02:14.
            onStartTrackingTouch(seek); onProgressChanged(seek, 65500, true); onStopTrackingTouch(seek)
        }
        assertEquals("-02:14", bar.requireView().text(R.id.music_remain_time))
        assertEquals(listOf(false, true, false), (0..2).map { list.getChildAt(it).isSelected })

        // The favourites tab leaves only Song C, because no song has been flagged in this test.
        browser.findViewById<View>(R.id.music_browser_favorites).performClick()
        until { list.childCount == 1 }
        assertEquals("Song C Artist C Favourite", list.rows().single())
        list.getChildAt(0).performClick()
        assertEquals("Song C", bar.requireView().text(R.id.music_ctr_title))
        // Remaining whole seconds, truncated; minutes do not roll into hours.
        bar.onChanged(500, 3725900)
        assertEquals("-62:05", bar.requireView().text(R.id.music_remain_time))

        bar.requireView().findViewById<View>(R.id.music_ctr_album).performClick()
        // Tapping the album art starts an activity in the com.valdetra.media package.
        assertEquals("com.valdetra.media", shadowOf(activity).nextStartedActivity.`package`)
        bar.requireView().findViewById<View>(R.id.music_ctr_panel).performClick()
        idle()
        assertFalse(panel.isShown)
    }

    @Test
    fun musicContentRulesTimeFormatAndReloadOnProviderChange() {
        // The provider is kept so the test can insert into list 1 after the content is shown.
        val media = threeSongs()
        val content = startWithCard().expandCard<MusicContent>()
        val list = content.requireView().findViewById<RecyclerView>(R.id.style_radio_list)
        until { list.childCount == 3 }

        // mm:ss of whole seconds, truncated; minutes do not roll into hours.
        content.onChanged(125900, 3725000)
        assertEquals("02:05/62:05", content.requireView().text(R.id.play_time))

        // A change of list 1 reloads it 300 ms after the last change.
        listOf("Song D", "Song E").forEach { title ->
            media.insert(MediaProvider.listUri(1), ContentValues().apply {
                put(MediaProvider.DISPLAY_NAME, title); put(MediaProvider.ARTIST, "Artist D")
            })
            idle(200)
        }
        assertEquals(3, list.adapter!!.itemCount)
        // This makes 300 ms since the last insert, after which the list shows 5 rows.
        idle(100)
        until { list.childCount == 5 }
        assertEquals("05 Song E Artist D", list.rows().last())

        // the rows of the lists replaced by reloads stop listening to the player: only the shown
        // rows and the two the list keeps for scrolling back listen
        repeat(3) {
            media.insert(MediaProvider.listUri(1), ContentValues().apply { put(MediaProvider.DISPLAY_NAME, "Song F$it"); put(MediaProvider.ARTIST, "Artist F") })
            idle(400)
            until { list.adapter!!.itemCount == 6 + it }
            idle(500)
        }
        val presenter = LauncherApplication.me.musicPresenter
        // This reads the presenter's private stateListeners by reflection, so renaming that field
        // breaks the test.
        val listeners = MediaPresenter::class.java.getDeclaredField("stateListeners").apply { isAccessible = true }.get(presenter) as List<*>
        assertTrue(listeners.count { it is MusicItem } <= list.childCount + 2)
    }
}
